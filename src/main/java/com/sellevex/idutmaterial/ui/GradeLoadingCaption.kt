package com.sellevex.idutmaterial.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Caption under the loading spinner.
 */
@Suppress("FunctionName")
internal val GradeLoadingCaption: @Composable () -> Unit = { Text("正在从教务系统读取成绩…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
