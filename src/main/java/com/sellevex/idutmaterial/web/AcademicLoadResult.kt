/*
 * Models four outcomes of an academic load: grade data, exam data, a login-required message, or an
 * error message; because the interface is sealed, a `when` over it must cover all four.
 */
package com.sellevex.idutmaterial.web

import com.sellevex.idutmaterial.data.ExamData
import com.sellevex.idutmaterial.data.GradeData

sealed interface AcademicLoadResult {
    data class Grade(val data: GradeData) : AcademicLoadResult
    data class Exam(val data: ExamData) : AcademicLoadResult
    data class NeedLogin(val message: String) : AcademicLoadResult
    data class Error(val message: String) : AcademicLoadResult
}
