/*
 * Makes a callback that completes the deferred with the string it receives.
 */
package com.sellevex.idutmaterial.ui

import kotlinx.coroutines.CompletableDeferred

private fun completeWithText(deferred: CompletableDeferred<String?>): (String) -> Unit =
    { deferred.complete(it) }
