/*
 * Handles two broadcasts. The first is a reminder alarm: its extras become an exam notification
 * when type is "exam" and a course notification for any other type. The second is a request to
 * rebuild every reminder alarm through ReminderScheduler.scheduleFromStored.
 */
package com.sellevex.idutmaterial.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "com.sellevex.idutmaterial.action.REMIND" -> {
                val type = intent.getStringExtra("type").orEmpty()
                val title = intent.getStringExtra("title").orEmpty()
                val detail = intent.getStringExtra("detail").orEmpty()
                val startText = intent.getStringExtra("startText").orEmpty()
                // Missing extras become empty strings. A reminder without a title posts nothing,
                // while a blank detail is only left out of the text.
                if (title.isNotBlank()) {
                    if (type == "exam") {
                        ReminderNotifications.notifyExam(context.applicationContext, title, detail, startText)
                    } else {
                        ReminderNotifications.notifyCourse(context.applicationContext, title, detail, startText)
                    }
                }
            }

            "com.sellevex.idutmaterial.action.RESCHEDULE_REMINDERS" -> {
                ReminderScheduler.scheduleFromStored(context.applicationContext)
            }
        }
    }
}
