package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the web page button beside the retry button.
 */
@Suppress("FunctionName")
internal val GradeRetryOpenWebLabel: @Composable RowScope.() -> Unit = { Text("打开网页版") }
