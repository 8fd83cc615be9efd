/*
 * Draws one row of the message list. The row is the message at index in items, with a date header
 * above it when its day label differs from the label of the entry one position earlier in
 * messages. The message sits in a MessageCard whose click stores it into selectedState.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellevex.idutmaterial.data.CampusMessage

class MessagesScreenItemContent(
    private val items: List<CampusMessage>,
    private val messages: List<CampusMessage>,
    private val selectedState: MutableState<CampusMessage?>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        val dateLabel = messageDateLabel(message.timeMillis)
        // At index 0 there is no earlier entry, so getOrNull gives null here.
        val previousDateLabel = messages.getOrNull(index - 1)?.let { messageDateLabel(it.timeMillis) }
        // A date header is shown only when the day changes from the previous message
        val showDateLabel = index == 0 || previousDateLabel != dateLabel
        Column(modifier = Modifier) {
            if (showDateLabel) {
                Text(
                    text = dateLabel,
                    modifier = Modifier.padding(start = 2.dp, top = 6.dp, bottom = 2.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Because remember is keyed on message, the same click action is reused across
            // recompositions, and a new one is built only when this row's message changes.
            val onClick = remember(message) { MessagesScreenSelectAction(message, selectedState) }
            MessageCard(message, onClick)
        }
    }
}
