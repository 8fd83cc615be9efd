package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shared HomeScreen lambdas; each receiver type matches the slot it is used in.
 */
object ComposableSingletonsHomeScreen {
    internal val loginLabel: @Composable RowScope.() -> Unit = HomeLoginLabel

    internal val addShortcutLabel: @Composable RowScope.() -> Unit = HomeAddShortcutLabel

    internal val footerNote: @Composable LazyItemScope.() -> Unit = HomeFooterNote

    internal val networkIcon: @Composable () -> Unit = HomeNetworkIcon
}
