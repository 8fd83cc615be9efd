package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.OfficialAppEntry

/** Content type of the item at an index; all items share the same type. */
class ContentListItemType(
    private val items: List<OfficialAppEntry>,
) {
    operator fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index. The null return puts every item under
        // one content type.
        items[index]
        return null
    }
}
