package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each GradeScreen lambda is held once here so every caller shares the same instance. Each
 * receiver must match its slot: RowScope for row content, LazyItemScope for list items.
 */
object ComposableSingletonsGradeScreen {
    internal val lambda1: @Composable () -> Unit = GradeScreenLambda1

    internal val lambda2: @Composable () -> Unit = GradeScreenLambda2

    internal val lambda3: @Composable () -> Unit = GradeScreenLambda3

    internal val lambda4: @Composable RowScope.() -> Unit = GradeScreenLambda4

    internal val lambda5: @Composable RowScope.() -> Unit = GradeScreenLambda5

    internal val lambda6: @Composable RowScope.() -> Unit = GradeScreenLambda6

    internal val lambda7: @Composable RowScope.() -> Unit = GradeScreenLambda7

    internal val lambda8: @Composable LazyItemScope.() -> Unit = GradeScreenLambda8

    internal val lambda9: @Composable RowScope.() -> Unit = GradeScreenLambda9
}
