package com.sellevex.idutmaterial.ui

/**
 * Returns null for every item, so the lazy list falls back to position-based keys.
 */
object GradeItemsKeyNone : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
