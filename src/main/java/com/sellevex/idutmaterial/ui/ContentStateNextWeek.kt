package com.sellevex.idutmaterial.ui

private class ContentStateNextWeek(
    private val activeWeek: Int,
    private val maxWeek: Int,
    private val onSelectWeek: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // At maxWeek the tap does nothing, so no callback fires past it.
        if (activeWeek < maxWeek) {
            onSelectWeek(activeWeek + 1)
        }
    }
}
