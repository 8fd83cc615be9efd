/*
 * Builds the per-index item lambda for a lazy list of official service entries, drawing each entry
 * as an OfficialServiceRow that is marked added when the entry's store id is in addedIds. Each
 * row's handlers are small callable classes that bind the caller's callback to one entry. They are
 * remembered with the callback and entry as keys, so the same handler objects are reused across
 * recompositions until either key changes.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sellevex.idutmaterial.data.OfficialAppEntry
import com.sellevex.idutmaterial.data.OfficialServiceStore

// Item content for the indexed official service list: one row per entry, with remembered callbacks.
internal fun allServicesItemContent(
    items: List<OfficialAppEntry>,
    addedIds: Set<String>,
    onOpenEntry: (OfficialAppEntry) -> Unit,
    onAddEntry: (OfficialAppEntry) -> Unit,
    onRemoveEntry: (OfficialAppEntry) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = items[index]
    OfficialServiceRow(
        entry,
        addedIds.contains(OfficialServiceStore.idFor(entry)),
        remember(onOpenEntry, entry) { OpenEntryCallback(onOpenEntry, entry) },
        remember(onAddEntry, entry) { AddEntryCallback(onAddEntry, entry) },
        remember(onRemoveEntry, entry) { RemoveEntryCallback(onRemoveEntry, entry) }
    )
}

/**
 * Calling this instance runs the open callback with its bound entry, so the row needs no lambda of
 * its own.
 */
private class OpenEntryCallback(
    private val callback: (OfficialAppEntry) -> Unit,
    private val entry: OfficialAppEntry
) : () -> Unit {
    override fun invoke() = callback(entry)
}

/**
 * Same binding as above, for the add action.
 */
private class AddEntryCallback(
    private val callback: (OfficialAppEntry) -> Unit,
    private val entry: OfficialAppEntry
) : () -> Unit {
    override fun invoke() = callback(entry)
}

/**
 * Same binding again, for the remove action.
 */
private class RemoveEntryCallback(
    private val callback: (OfficialAppEntry) -> Unit,
    private val entry: OfficialAppEntry
) : () -> Unit {
    override fun invoke() = callback(entry)
}
