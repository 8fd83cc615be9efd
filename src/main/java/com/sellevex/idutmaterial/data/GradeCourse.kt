package com.sellevex.idutmaterial.data

/** 学期、课程、学分、成绩 */
data class GradeCourse(
    val semester: String,
    val name: String,
    val code: String?,
    val credit: String?,
    val score: String?,
    val gpa: String?,
    val type: String?
)
