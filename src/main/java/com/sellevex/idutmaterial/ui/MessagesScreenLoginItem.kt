/*
 * Lazy-list item that shows MessageLoginCard, with onLogin as the card's action.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MessagesScreenLoginItem(
    private val onLogin: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MessageLoginCard(onLogin)
    }
}
