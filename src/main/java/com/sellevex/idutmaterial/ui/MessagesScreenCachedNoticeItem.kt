/*
 * Lazy-list item that shows the current feed's error text joined to a fixed suffix, in small
 * error-coloured type; it reads feedState while composing, so a new feed value recomposes it.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.MessageFeed

internal class MessagesScreenCachedNoticeItem(
    private val feedState: MutableState<MessageFeed?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = feedState.value?.error + "\uff0c\u5148\u663e\u793a\u5df2\u7f13\u5b58\u7684\u6d88\u606f\u3002",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}
