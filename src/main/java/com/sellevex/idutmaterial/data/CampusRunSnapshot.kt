/*
 * Captures campus run progress at one update: running state, distance against a goal, and
 * countdown.
 */
package com.sellevex.idutmaterial.data

/**
 * Defaults assume a task exists, not yet completed, with a target count of 30.
 */
data class CampusRunSnapshot(
    val isRunning: Boolean,
    val statusLabel: String,
    val period: String?,
    val distanceMeters: Int,
    val goalMeters: Int,
    val countdownSeconds: Int?,
    val timeText: String?,
    val updatedAt: Long,
    val isCompleted: Boolean = false,
    val success: Boolean? = null,
    val hasTask: Boolean = true,
    val completedCount: Int? = null,
    val targetCount: Int = 30,
)
