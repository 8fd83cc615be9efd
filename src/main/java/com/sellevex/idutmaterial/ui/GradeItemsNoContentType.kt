package com.sellevex.idutmaterial.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object GradeItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
