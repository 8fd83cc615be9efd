/*
 * Exam screen state: loading, loaded exam data, or a failure with a title, detail and needLogin
 * flag.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.ExamData

sealed interface ExamUiState {
    data object Loading : ExamUiState
    data class Content(val data: ExamData) : ExamUiState
    data class Failure(
        val title: String,
        val detail: String,
        val needLogin: Boolean
    ) : ExamUiState
}
