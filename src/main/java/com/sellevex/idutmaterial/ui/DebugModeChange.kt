/*
 * Handles a toggle of the debug switch. It writes the value into the caller's Compose state first,
 * then passes it to Diagnostics.setEnabled.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.Diagnostics

internal class DebugModeChange(
    private val context: Context,
    private val debugMode: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        debugMode.value = checked
        Diagnostics.setEnabled(context, checked)
    }
}
