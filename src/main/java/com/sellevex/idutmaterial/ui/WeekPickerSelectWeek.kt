package com.sellevex.idutmaterial.ui

private class WeekPickerSelectWeek(
    private val onSelect: (Int) -> Unit,
    private val week: Int,
) : () -> Unit {
    override fun invoke() {
        // The week is fixed when built, so each entry reports its own.
        onSelect(week)
    }
}
