package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState

/** Writes a changed search query back into the query state. */
class AllServicesScreenQueryChange(
    private val queryState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Assigning the state value makes every composable reading the query recompose.
        queryState.value = it
    }
}
