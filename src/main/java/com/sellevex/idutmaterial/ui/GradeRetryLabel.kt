package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the retry button shown when the failure needs no login.
 */
@Suppress("FunctionName")
internal val GradeRetryLabel: @Composable RowScope.() -> Unit = { Text("重试") }
