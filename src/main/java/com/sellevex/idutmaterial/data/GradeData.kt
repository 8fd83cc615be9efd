/*
 * Wraps a list of course grades and derives two things from it: the distinct semesters in
 * first-seen order, and a credit-weighted GPA together with the credits counted toward it.
 */
package com.sellevex.idutmaterial.data

data class GradeData(
    val courses: List<GradeCourse>
) {
    val semesters: List<String>
        get() = courses.map { it.semester }.distinct()

    val gpa: Double?
        get() {
            var weightedPoints = 0.0
            var totalCredits = 0.0
            for (course in courses) {
                val credit = course.credit?.trim()?.toDoubleOrNull() ?: continue
                val point = gradePointForScore(course.score) ?: continue
                if (credit <= 0.0) continue
                weightedPoints += point * credit
                totalCredits += credit
            }
            // Example: 3 credits at point 4.0 plus 2 credits at point 3.0 give (12 + 6) / 5 = 3.6;
            // if no course counts, the result is null.
            return if (totalCredits > 0) weightedPoints / totalCredits else null
        }

    val gpaCredits: Double
        get() = courses.sumOf { course ->
            val credit = course.credit?.trim()?.toDoubleOrNull() ?: 0.0
            if (gradePointForScore(course.score) == null || !(credit > 0.0)) 0.0 else credit
        }
}
