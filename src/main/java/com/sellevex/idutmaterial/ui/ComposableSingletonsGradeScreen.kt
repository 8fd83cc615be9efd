package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each GradeScreen lambda is held once here so every caller shares the same instance. Each
 * receiver must match its slot: RowScope for row content, LazyItemScope for list items.
 */
object ComposableSingletonsGradeScreen {
    internal val title: @Composable () -> Unit = GradeTitle

    internal val loadingIndicator: @Composable () -> Unit = GradeLoadingIndicator

    internal val loadingCaption: @Composable () -> Unit = GradeLoadingCaption

    internal val loginLabel: @Composable RowScope.() -> Unit = GradeLoginLabel

    internal val loginOpenWebLabel: @Composable RowScope.() -> Unit = GradeLoginOpenWebLabel

    internal val retryLabel: @Composable RowScope.() -> Unit = GradeRetryLabel

    internal val retryOpenWebLabel: @Composable RowScope.() -> Unit = GradeRetryOpenWebLabel

    internal val emptyText: @Composable LazyItemScope.() -> Unit = GradeEmptyText

    internal val emptyOpenWebLabel: @Composable RowScope.() -> Unit = GradeEmptyOpenWebLabel
}
