package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * List item shown when the read succeeded but holds no course.
 */
@Suppress("FunctionName")
internal val GradeEmptyText: @Composable LazyItemScope.() -> Unit = { Text("暂无成绩记录", color = MaterialTheme.colorScheme.onSurfaceVariant) }
