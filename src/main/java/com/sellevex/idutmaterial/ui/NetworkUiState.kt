package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.NetworkRepository

sealed interface NetworkUiState {
    data object Loading : NetworkUiState
    /**
     * refreshing defaults to false, so only callers passing true mark the status as cached.
     */
    data class Content(
        val status: NetworkRepository.Status,
        val refreshing: Boolean = false
    ) : NetworkUiState
    data class Failure(val message: String) : NetworkUiState
}
