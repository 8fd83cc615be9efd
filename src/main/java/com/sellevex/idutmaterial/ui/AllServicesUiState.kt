/*
 * Models the all-services screen as loading, a loaded entry list with a cache flag and savedAt, or
 * a failure that may need login.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.OfficialAppEntry

sealed interface AllServicesUiState {
    data object Loading : AllServicesUiState
    data class Content(
        val entries: List<OfficialAppEntry>,
        val fromCache: Boolean,
        val savedAt: Long
    ) : AllServicesUiState

    data class Failure(
        val message: String,
        val needLogin: Boolean
    ) : AllServicesUiState
}
