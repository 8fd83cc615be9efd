package com.sellevex.idutmaterial.ui

import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

private class WeekSwipeDragEnd(
    private val scope: PointerInputScope,
    private val total: Ref.FloatRef,
    private val onSwipeLeft: () -> Unit,
    private val onSwipeRight: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // 56 dp in pixels, e.g. 147 px at density 2.625.
        val threshold = with(scope) { 56.dp.toPx() }
        when {
            // Negative total means leftward; shorter drags fire neither callback.
            total.element <= -threshold -> onSwipeLeft()
            total.element >= threshold -> onSwipeRight()
        }
        total.element = 0.0f
    }
}
