/*
 * List key function that returns the message id and ignores the index, so rows keep their identity
 * when their positions shift.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.CampusMessage

internal object MessagesScreenItemKey : (Int, CampusMessage) -> Any {
    override fun invoke(
        index: Int,
        item: CampusMessage,
    ): Any = item.id
}
