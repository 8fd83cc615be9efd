/*
 * Wraps a fixed progress value as a function returning it unchanged.
 */
package com.sellevex.idutmaterial

internal class RunCountCardProgress(
    private val progress: Float
) : () -> Float {
    override fun invoke(): Float = progress
}
