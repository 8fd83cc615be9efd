/*
 * Binds one entry to onOpenEntry as a no-argument handler.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.OfficialAppEntry

/** Opens the given entry. */
class ContentListOpenEntry(
    private val onOpenEntry: (OfficialAppEntry) -> Unit,
    private val entry: OfficialAppEntry,
) : Function0<Unit> {
    /**
     * Each call passes the captured entry.
     */
    override fun invoke() = onOpenEntry(entry)
}
