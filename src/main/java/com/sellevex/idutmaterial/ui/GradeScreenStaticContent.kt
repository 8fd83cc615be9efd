package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each GradeScreen lambda is held once here so every caller shares the same instance. Each
 * receiver must match its slot: RowScope for row content, LazyItemScope for list items.
 */
object GradeScreenStaticContent {
    internal val Title: @Composable () -> Unit = GradeTitle

    internal val LoadingIndicator: @Composable () -> Unit = GradeLoadingIndicator

    internal val LoadingCaption: @Composable () -> Unit = GradeLoadingCaption

    internal val LoginLabel: @Composable RowScope.() -> Unit = GradeLoginLabel

    internal val LoginOpenWebLabel: @Composable RowScope.() -> Unit = GradeLoginOpenWebLabel

    internal val RetryLabel: @Composable RowScope.() -> Unit = GradeRetryLabel

    internal val RetryOpenWebLabel: @Composable RowScope.() -> Unit = GradeRetryOpenWebLabel

    internal val EmptyText: @Composable LazyItemScope.() -> Unit = GradeEmptyText

    internal val EmptyOpenWebLabel: @Composable RowScope.() -> Unit = GradeEmptyOpenWebLabel
}
