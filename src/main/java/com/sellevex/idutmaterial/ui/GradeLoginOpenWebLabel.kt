package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the web page button beside the login button.
 */
@Suppress("FunctionName")
internal val GradeLoginOpenWebLabel: @Composable RowScope.() -> Unit = { Text("打开网页版") }
