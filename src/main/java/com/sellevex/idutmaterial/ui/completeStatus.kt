/*
 * Makes a callback that completes the deferred with the network status it receives; once
 * completed, later calls have no effect.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.NetworkRepository
import kotlinx.coroutines.CompletableDeferred

private fun completeStatus(
    deferred: CompletableDeferred<NetworkRepository.Status?>,
): (NetworkRepository.Status) -> Unit = { deferred.complete(it) }
