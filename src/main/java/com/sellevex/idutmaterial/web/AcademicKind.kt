/*
 * Declares two kinds, GRADE and EXAM, with no further data or behavior.
 */
package com.sellevex.idutmaterial.web

enum class AcademicKind {
    GRADE,
    EXAM,
}
