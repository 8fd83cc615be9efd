/*
 * Suspends until the deferred text is completed, then returns it or null.
 */
package com.sellevex.idutmaterial.ui

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitText(deferred: CompletableDeferred<String?>): String? = deferred.await()
