/*
 * Lazy-list item that passes the current feed's error to EmptyMessages, or null while no feed is
 * loaded.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.MessageFeed

internal class MessagesScreenEmptyItem(
    private val feedState: MutableState<MessageFeed?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EmptyMessages(feedState.value?.error)
    }
}
