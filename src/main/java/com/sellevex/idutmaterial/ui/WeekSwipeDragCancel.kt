package com.sellevex.idutmaterial.ui

import kotlin.jvm.internal.Ref

private class WeekSwipeDragCancel(
    private val total: Ref.FloatRef,
) : () -> Unit {
    override fun invoke() {
        // A cancelled drag fires no swipe and leaves nothing for the next.
        total.element = 0.0f
    }
}
