/*
 * Renders the refresh icon button for the top app bar; a click calls onRefresh, and the button is
 * disabled whenever state is AllServicesUiState.Loading, so clicks are ignored until loading ends.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Refresh action of the all-services top app bar; disabled while loading. */
class AllServicesScreenActions(
    private val onRefresh: () -> Unit,
    private val state: AllServicesUiState,
) {
    /**
     * As a RowScope extension, it can only be invoked inside a Row's scope, such as a bar's
     * actions slot.
     */
    @Composable
    operator fun RowScope.invoke() {
        IconButton(
            onClick = onRefresh,
            enabled = state !is AllServicesUiState.Loading,
            content = { Icon(Icons.Filled.Refresh, contentDescription = null) },
        )
    }
}
