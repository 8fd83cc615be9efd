/*
 * Handles the campus run switch: it updates the on-screen state, saves the choice in app settings
 * and in the session store, then starts or stops the background service to match.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.CampusRunService
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.SportsSessionStore

class CampusRunToggle(
    private val context: Context,
    private val campusRun: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        campusRun.value = enabled
        AppSettings.setCampusRunMonitoringEnabled(context, enabled)
        // This store is written before the start check, which reads the stored session from the
        // same store.
        SportsSessionStore.setMonitoring(context, enabled)
        // The service only runs while monitoring is on and a stored session exists
        if (enabled && SportsSessionStore.get(context) != null) CampusRunService.start(context) else CampusRunService.stop(context)
    }
}
