/*
 * Lazy-list item that shows the feed's syncTrace after a fixed prefix, in small
 * onSurfaceVariant-coloured text; it reads feedState while composing, so the text follows each new
 * feed value.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.MessageFeed

internal class MessagesScreenDebugTraceItem(
    private val feedState: MutableState<MessageFeed?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = "\u8c03\u8bd5\uff1a${feedState.value?.syncTrace}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
