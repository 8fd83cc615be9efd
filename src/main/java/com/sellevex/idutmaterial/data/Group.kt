package com.sellevex.idutmaterial.data

/**
 * Each instance gets its own weekTeachers map, and mutating it changes equals and hashCode.
 */
data class Group(
    val lessonId: String,
    val weekday: Int,
    val startTime: Int,
    val endTime: Int,
    val room: String,
    val weekTeachers: MutableMap<Int, String> = mutableMapOf(),
)
