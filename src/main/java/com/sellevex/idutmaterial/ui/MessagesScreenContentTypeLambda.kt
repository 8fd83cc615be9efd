/*
 * Content-type function for the message list: it gives null for every index, so all rows share one
 * content type.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.CampusMessage

class MessagesScreenContentTypeLambda(
    private val items: List<CampusMessage>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? {
        items[index]
        return null
    }
}
