/*
 * States for the update screen: idle, checking, no update, an available release, a download with
 * its percent, or an error message.
 */
package com.sellevex.idutmaterial.data

sealed class UpdateUiState {
    object Idle : UpdateUiState()
    object Checking : UpdateUiState()
    data class NoUpdate(val version: String) : UpdateUiState()
    data class Available(val info: UpdateInfo) : UpdateUiState()
    data class Downloading(val version: String, val percent: Int) : UpdateUiState()
    data class Error(val message: String) : UpdateUiState()
}
