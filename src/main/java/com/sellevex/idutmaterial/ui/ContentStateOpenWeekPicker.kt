package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.MutableState

private class ContentStateOpenWeekPicker(
    private val showWeekPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only opens the picker; nothing here ever sets it back to false.
        showWeekPicker.value = true
    }
}
