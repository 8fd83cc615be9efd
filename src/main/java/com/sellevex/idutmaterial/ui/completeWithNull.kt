/*
 * Makes a callback that ignores its string and completes the deferred with null.
 */
package com.sellevex.idutmaterial.ui

import kotlinx.coroutines.CompletableDeferred

private fun completeWithNull(deferred: CompletableDeferred<String?>): (String) -> Unit =
    { deferred.complete(null) }
