/*
 * Handles the course reminder switch by updating the visible state, saving the choice, and asking
 * the reminder scheduler to re-plan.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.notification.ReminderScheduler

class CourseReminderToggle(
    private val context: Context,
    private val courseReminder: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        courseReminder.value = enabled
        AppSettings.setCourseReminderEnabled(context, enabled)
        // This is called after the save, so the scheduler is told only once the new value is
        // stored.
        ReminderScheduler.onSettingsChanged(context)
    }
}
