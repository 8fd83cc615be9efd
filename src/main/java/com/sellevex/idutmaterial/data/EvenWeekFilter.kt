package com.sellevex.idutmaterial.data

private object EvenWeekFilter : (Int) -> Boolean {
    /**
     * Zero and negative even weeks pass, while -1 passes neither filter.
     */
    override fun invoke(week: Int): Boolean = week % 2 == 0
}
