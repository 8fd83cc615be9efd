/*
 * After a reboot or an update of this app, re-arms reminders through ReminderScheduler and re-arms
 * the message-polling alarm, which cancels itself if background messaging is off.
 */
package com.sellevex.idutmaterial.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED ||
            intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            ReminderScheduler.onAppStart(context.applicationContext)
            MessagePollingScheduler.schedule(context.applicationContext)
        }
    }
}
