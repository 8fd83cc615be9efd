package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ContentStateShowWeekPicker : () -> MutableState<Boolean> {
    /**
     * Each call makes a fresh state, so the picker starts hidden.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
