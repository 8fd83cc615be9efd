/*
 * Result of one message sync: list, unread count, cache flag, error and trace.
 */
package com.sellevex.idutmaterial.data

data class MessageFeed(
    val messages: List<CampusMessage>,
    val unreadCount: Int,
    val fromCache: Boolean = false,
    val error: String? = null,
    val syncTrace: String? = null
)
