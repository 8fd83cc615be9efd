/*
 * Handles the message notification switch by updating the visible state and saving the choice.
 * Unlike the other switches, it schedules nothing and starts no service.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.AppSettings

class MessageNotifyToggle(
    private val context: Context,
    private val messageNotify: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        messageNotify.value = enabled
        AppSettings.setMessageNotifyEnabled(context, enabled)
    }
}
