/*
 * Wraps opening the notification settings screen as a no-argument click callback.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context

class OpenNotificationSettingsAction(
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        openNotificationSettings(context)
    }
}
