package com.sellevex.idutmaterial.ui

private class ContentStatePreviousWeek(
    private val activeWeek: Int,
    private val onSelectWeek: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Weeks start at 1; on week 1 no callback fires.
        if (activeWeek > 1) {
            onSelectWeek(activeWeek - 1)
        }
    }
}
