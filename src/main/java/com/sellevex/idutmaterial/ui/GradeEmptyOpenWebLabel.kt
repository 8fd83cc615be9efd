package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped content showing "打开网页版" (open the web version); it holds no state.
 */
@Suppress("FunctionName")
internal val GradeEmptyOpenWebLabel: @Composable RowScope.() -> Unit = { Text("打开网页版") }
