package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shared HomeScreen lambdas. The names only give an order, so check each receiver type against
 * where it is used.
 */
object ComposableSingletonsHomeScreen {
    internal val lambda1: @Composable RowScope.() -> Unit = HomeScreenLambda1

    internal val lambda2: @Composable RowScope.() -> Unit = HomeScreenLambda2

    internal val lambda3: @Composable LazyItemScope.() -> Unit = HomeScreenLambda3

    internal val lambda4: @Composable () -> Unit = HomeScreenLambda4
}
