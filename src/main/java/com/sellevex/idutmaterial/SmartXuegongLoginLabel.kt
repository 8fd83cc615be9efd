package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The login button's label. */
@Suppress("FunctionName")
internal val SmartXuegongLoginLabel: @Composable RowScope.() -> Unit = { Text("去登录") }
