/*
 * Converts a 0–100 score text to a grade point; for example, 75 gives 2.5.
 */
package com.sellevex.idutmaterial.data

fun gradePointForScore(scoreText: String?): Double? {
    val score = scoreText?.trim()?.toDoubleOrNull() ?: return null
    if (score !in 0.0..100.0) return null
    if (score < 60.0) return 0.0
    return minOf(5.0, 1.0 + (score - 60.0) * 0.1)
}
