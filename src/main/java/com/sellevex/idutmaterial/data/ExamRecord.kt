/*
 * Holds one exam entry, where only the course name, time and place are required.
 */
package com.sellevex.idutmaterial.data

data class ExamRecord(
    val courseName: String,
    val courseCode: String?,
    val examTime: String,
    val place: String,
    val seat: String?,
    val type: String?,
    val status: String?,
    val remark: String?
)
