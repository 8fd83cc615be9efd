/*
 * Suspends until the deferred exam result is completed, then returns it, possibly null.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.ExamData
import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitExam(deferred: CompletableDeferred<ExamData?>): ExamData? = deferred.await()
