/*
 * Makes a string-taking callback that ignores its argument and completes the status deferred with
 * null.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.NetworkRepository
import kotlinx.coroutines.CompletableDeferred

private fun completeStatusWithNull(
    deferred: CompletableDeferred<NetworkRepository.Status?>,
): (String) -> Unit = { deferred.complete(null) }
