package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.OfficialAppEntry

/** Stable list key for an entry: app id, name and position. */
object AllServicesScreenEntryKey : Function2<Int, OfficialAppEntry, Any> {
    /**
     * The index keeps keys distinct when entries repeat the same appId and name. For example,
     * appId "a", name "b" at index 3 gives "a-b-3".
     */
    override fun invoke(index: Int, entry: OfficialAppEntry) = "${entry.appId}-${entry.name}-${index}"
}
