package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Creates the initial, empty search query state. */
object AllServicesScreenQueryInit : Function0<MutableState<String>> {
    /**
     * Starts empty, so the header shows the total count rather than a match count.
     */
    override fun invoke() = mutableStateOf("")
}
