/*
 * Adapts a per-item key function to index-based lookup through items[index].
 */
package com.sellevex.idutmaterial.ui

private class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
