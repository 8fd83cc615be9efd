/*
 * Either the official entries, with a cache flag and save time, or a failure message with a login
 * flag.
 */
package com.sellevex.idutmaterial.data

sealed interface OfficialAppResult {
    data class Ok(val entries: List<OfficialAppEntry>, val fromCache: Boolean, val savedAt: Long) : OfficialAppResult
    data class Failure(val message: String, val needLogin: Boolean = false) : OfficialAppResult
}
