/*
 * Value holder for the token, user id and API base of one session.
 */
package com.sellevex.idutmaterial.data

data class SportsSession(
    val token: String,
    val userId: String,
    val apiBase: String,
)
