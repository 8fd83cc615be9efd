/*
 * Pairs a semester name with its list of exam records.
 */
package com.sellevex.idutmaterial.data

data class ExamData(
    val semesterName: String,
    val records: List<ExamRecord>
)
