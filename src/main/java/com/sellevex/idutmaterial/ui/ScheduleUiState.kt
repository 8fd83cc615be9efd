/*
 * Represents the schedule UI as exactly one of three sealed states, so a when over it can be
 * exhaustive.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.ScheduleRepository

sealed interface ScheduleUiState {
    data object Loading : ScheduleUiState

    data class Content(
        val schedule: ScheduleRepository.Schedule,
    ) : ScheduleUiState

    data class Failure(
        val title: String,
        val detail: String,
        val needLogin: Boolean,
    ) : ScheduleUiState
}
