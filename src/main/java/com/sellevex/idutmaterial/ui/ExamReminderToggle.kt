/*
 * Handles the exam reminder switch by updating the visible state, saving the choice, and asking
 * the reminder scheduler to re-plan.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.notification.ReminderScheduler

class ExamReminderToggle(
    private val context: Context,
    private val examReminder: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        examReminder.value = enabled
        AppSettings.setExamReminderEnabled(context, enabled)
        // This uses the same scheduler hook as the course switch, so both switches go through one
        // re-plan path.
        ReminderScheduler.onSettingsChanged(context)
    }
}
