/*
 * The states the virtual card screen can be in: loading, a ready code with its countdown, login
 * needed, failure, and a paid result.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.VirtualCardRepository

sealed interface VirtualCardUiState {
    data object Loading : VirtualCardUiState
    data class Ready(
        val card: VirtualCardRepository.Card,
        val remainingSeconds: Int,
        val name: String?,
        val studentNumber: String?
    ) : VirtualCardUiState
    data class NeedLogin(val message: String) : VirtualCardUiState
    data class Failure(val message: String) : VirtualCardUiState
    data class Paid(val title: String, val description: String?) : VirtualCardUiState
}
