package com.sellevex.idutmaterial.ui

import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

private class WeekSwipeDrag(
    private val total: Ref.FloatRef,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        it: Float,
    ) {
        // Sums signed deltas, so dragging back and forth cancels out.
        total.element += it
    }
}
