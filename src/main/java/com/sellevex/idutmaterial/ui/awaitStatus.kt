/*
 * Suspends until the deferred network status is completed, then returns it, which may be null.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.NetworkRepository
import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitStatus(
    deferred: CompletableDeferred<NetworkRepository.Status?>,
): NetworkRepository.Status? = deferred.await()
