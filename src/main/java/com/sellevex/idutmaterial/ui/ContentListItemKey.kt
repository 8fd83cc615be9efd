package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.OfficialAppEntry

/** Maps a list index to the key of the item at that index. */
class ContentListItemKey(
    private val key: Function2<Int, OfficialAppEntry, Any>,
    private val items: List<OfficialAppEntry>,
) {
    operator fun invoke(index: Int): Any {
        // An index outside items throws. Keys must be unique within the list.
        return key(index, items[index])
    }
}
