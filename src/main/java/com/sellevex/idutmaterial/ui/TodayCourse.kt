/*
 * Holds one row of today's schedule. start and end default to null, and isExam defaults to false.
 */
package com.sellevex.idutmaterial.ui

import java.time.LocalTime

internal data class TodayCourse(
    val label: String,
    val title: String,
    val detail: String,
    val badge: String?,
    val running: Boolean,
    val start: LocalTime? = null,
    val end: LocalTime? = null,
    val isExam: Boolean = false,
)
