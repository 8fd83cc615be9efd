/*
 * Models grade loading as in progress, loaded with grade data, or failed with a title, a detail
 * and a login-required flag.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.GradeData

sealed interface GradeUiState {
    data object Loading : GradeUiState
    data class Content(val data: GradeData) : GradeUiState
    data class Failure(
        val title: String,
        val detail: String,
        val needLogin: Boolean,
    ) : GradeUiState
}
