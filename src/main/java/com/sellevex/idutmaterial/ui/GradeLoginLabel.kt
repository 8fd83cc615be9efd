package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the login button shown when the failure needs a new login.
 */
@Suppress("FunctionName")
internal val GradeLoginLabel: @Composable RowScope.() -> Unit = { Text("去登录") }
