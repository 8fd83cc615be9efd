package com.sellevex.idutmaterial.ui

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

private class WeekSwipeDragStart(
    private val total: Ref.FloatRef,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        // Each new drag measures from zero, wherever the pointer landed.
        total.element = 0.0f
    }
}
