/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.sellevex.idutmaterial.ui

class GradeItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
