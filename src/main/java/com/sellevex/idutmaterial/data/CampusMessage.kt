/*
 * Holds one campus message as an immutable value; sender, direction and remote id are optional.
 */
package com.sellevex.idutmaterial.data

data class CampusMessage(
    val id: String,
    val title: String,
    val content: String,
    val source: String,
    val timeMillis: Long,
    val isRead: Boolean,
    val type: String,
    val sendUid: String? = null,
    val outgoing: Boolean = false,
    val remoteId: String? = null,
)
