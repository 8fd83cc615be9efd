package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.CardRepository

sealed interface CardUiState {
    /**
     * The message is optional; null when there is nothing to report.
     */
    data class Loading(val message: String? = null) : CardUiState
    /**
     * displayName and studentNumber are nullable, so content can exist without them.
     */
    data class Content(
        val info: CardRepository.CardInfo,
        val displayName: String?,
        val studentNumber: String?
    ) : CardUiState
    data class Failure(
        val title: String,
        val message: String,
        val allowWebFallback: Boolean
    ) : CardUiState
}
