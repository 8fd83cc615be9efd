package com.sellevex.idutmaterial.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title of the grade screen's top app bar.
 */
@Suppress("FunctionName")
internal val GradeTitle: @Composable () -> Unit = { Text("成绩查询") }
