/*
 * Binds one entry to onRemoveEntry as a no-argument handler.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.OfficialAppEntry

/** Removes the given entry. */
class ContentListRemoveEntry(
    private val onRemoveEntry: (OfficialAppEntry) -> Unit,
    private val entry: OfficialAppEntry,
) : Function0<Unit> {
    /**
     * Each call passes the same captured entry.
     */
    override fun invoke() = onRemoveEntry(entry)
}
