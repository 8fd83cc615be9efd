/*
 * The three outcomes of an update check: a newer release, none, or an error message.
 */
package com.sellevex.idutmaterial.data

sealed interface UpdateCheckResult {
    data class Available(val info: UpdateInfo) : UpdateCheckResult
    data class NoUpdate(val latestVersion: String?) : UpdateCheckResult
    data class Failure(val message: String) : UpdateCheckResult
}
