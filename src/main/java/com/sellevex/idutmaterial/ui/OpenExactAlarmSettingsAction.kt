/*
 * Wraps opening the exact alarm settings screen as a no-argument click callback.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context

class OpenExactAlarmSettingsAction(
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        openExactAlarmSettings(context)
    }
}
