/*
 * Builds the onDispose cleanup for a disposable effect. When the effect leaves composition, it
 * cancels whichever exam and network readers are held and sets both state slots back to null, so
 * no cancelled reader stays in state.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.web.AcademicWebReader
import com.sellevex.idutmaterial.web.NetworkWebReader

private fun DisposableEffectScope.HomeScreenDisposeEffect(
    examReaderState: MutableState<AcademicWebReader?>,
    networkWebReaderState: MutableState<NetworkWebReader?>,
): DisposableEffectResult = onDispose {
    examReaderState.value?.cancel()
    examReaderState.value = null
    networkWebReaderState.value?.cancel()
    networkWebReaderState.value = null
}
