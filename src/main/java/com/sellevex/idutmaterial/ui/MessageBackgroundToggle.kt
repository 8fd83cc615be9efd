/*
 * Handles the background message switch: it updates the visible state, saves the choice, and
 * passes the same flag to the polling scheduler.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.notification.MessagePollingScheduler

class MessageBackgroundToggle(
    private val context: Context,
    private val messageBackground: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        messageBackground.value = enabled
        AppSettings.setMessageBackgroundEnabled(context, enabled)
        // This gets the same flag as the saved setting, which keeps the schedule and the stored
        // choice in step.
        MessagePollingScheduler.setEnabled(context, enabled)
    }
}
