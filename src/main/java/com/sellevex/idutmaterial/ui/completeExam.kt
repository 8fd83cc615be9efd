/*
 * Makes a callback that completes the deferred with the data from an Exam result, or with null for
 * any other result.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.ExamData
import com.sellevex.idutmaterial.web.AcademicLoadResult
import kotlinx.coroutines.CompletableDeferred

internal fun completeExam(deferred: CompletableDeferred<ExamData?>): (AcademicLoadResult) -> Unit =
    { result -> deferred.complete((result as? AcademicLoadResult.Exam)?.data) }
