package com.sellevex.idutmaterial.data

private object OddWeekFilter : (Int) -> Boolean {
    /**
     * Negative odd weeks fail here, since -3 % 2 is -1.
     */
    override fun invoke(week: Int): Boolean = week % 2 == 1
}
