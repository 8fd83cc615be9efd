/*
 * Computes distance over goal as a progress fraction, clamped so 3000 of 2000 gives 1.
 */
package com.sellevex.idutmaterial

internal class RunStatusCardProgress(
    private val distance: Int,
    private val goal: Int
) : () -> Float {
    override fun invoke(): Float {
        return (distance.toFloat() / goal).coerceIn(0f, 1f)
    }
}
