package com.sellevex.idutmaterial.ui

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable

/**
 * Spinner of the loading state; the reader gives no progress, so it is indeterminate.
 */
@Suppress("FunctionName")
internal val GradeLoadingIndicator: @Composable () -> Unit = { CircularProgressIndicator() }
