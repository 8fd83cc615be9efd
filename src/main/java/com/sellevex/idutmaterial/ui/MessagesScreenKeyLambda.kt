/*
 * Turns an (index, message) key function into an index-only one by looking up items[index].
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.CampusMessage

class MessagesScreenKeyLambda(
    private val key: (Int, CampusMessage) -> Any,
    private val items: List<CampusMessage>,
) : Function1<Int, Any> {
    override fun invoke(
        index: Int,
    ): Any = key(index, items[index])
}
