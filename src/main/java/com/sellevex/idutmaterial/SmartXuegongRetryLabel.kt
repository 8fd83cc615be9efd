package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The retry button's label. */
@Suppress("FunctionName")
internal val SmartXuegongRetryLabel: @Composable RowScope.() -> Unit = { Text("重试") }
