/*
 * Binds one entry to onAddEntry as a no-argument handler.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.OfficialAppEntry

/** Adds the given entry. */
class ContentListAddEntry(
    private val onAddEntry: (OfficialAppEntry) -> Unit,
    private val entry: OfficialAppEntry,
) : Function0<Unit> {
    /**
     * Each call passes the captured entry.
     */
    override fun invoke() = onAddEntry(entry)
}
