/*
 * Draws a single-line outlined search field that reads and writes a query MutableState owned
 * outside the list item.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchFieldItem(
    private val query: MutableState<String>
) {
    @Composable
    fun LazyItemScope.SearchFieldItem() {
        // Reading query.value during composition subscribes this item, so each edit recomposes it
        // with the new text.
        val text = query.value
        // The change handler is remembered per query state, keeping one lambda across
        // recompositions while it writes every edit straight back.
        OutlinedTextField(
            value = text,
            onValueChange = remember(query) { { newValue: String -> query.value = newValue } },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            singleLine = true,
            leadingIcon = { Icon(TabIcons.Search, null) },
            placeholder = { Text("输入标题") }
        )
    }
}
