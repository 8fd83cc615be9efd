/*
 * Each call creates a new, empty student-number state, so a caller must keep it (for example with
 * remember) to survive recomposition.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LoginScreenStudentNumberState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
