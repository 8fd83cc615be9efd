/*
 * Key function that returns null for every item it is given.
 */
package com.sellevex.idutmaterial.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
