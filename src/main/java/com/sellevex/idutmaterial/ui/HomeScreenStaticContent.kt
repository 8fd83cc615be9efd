package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shared HomeScreen lambdas; each receiver type matches the slot it is used in.
 */
object HomeScreenStaticContent {
    internal val LoginLabel: @Composable RowScope.() -> Unit = HomeLoginLabel

    internal val AddShortcutLabel: @Composable RowScope.() -> Unit = HomeAddShortcutLabel

    internal val FooterNote: @Composable LazyItemScope.() -> Unit = HomeFooterNote

    internal val NetworkIcon: @Composable () -> Unit = HomeNetworkIcon
}
