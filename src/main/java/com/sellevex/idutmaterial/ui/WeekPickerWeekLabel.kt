package com.sellevex.idutmaterial.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class WeekPickerWeekLabel(
    private val week: Int,
    private val currentWeek: Int?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The current week is marked with a suffix
        val labelText = if (currentWeek == null || week != currentWeek) week.toString() else "$week 本周"
        // A null currentWeek leaves every label plain; one line stops suffixed text wrapping.
        Text(text = labelText, maxLines = 1)
    }
}
