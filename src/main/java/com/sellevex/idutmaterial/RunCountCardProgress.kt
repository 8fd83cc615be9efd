package com.sellevex.idutmaterial

private class RunCountCardProgress(
    private val progress: Float
) : () -> Float {
    /**
     * Returns the captured value unchanged, with no clamping applied here.
     */
    override fun invoke(): Float = progress
}
