/*
 * Arms one idle-permitted wakeup alarm that sends ACTION_POLL to MessagePollingReceiver about
 * fifteen minutes after each schedule call, or cancels it when background messaging is turned off.
 * Schedule and cancel build an identical PendingIntent, so cancel finds the alarm that schedule
 * set, and a new schedule replaces the pending alarm instead of adding another.
 */
package com.sellevex.idutmaterial.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.sellevex.idutmaterial.data.AppSettings

object MessagePollingScheduler {
    const val ACTION_POLL = "com.sellevex.idutmaterial.action.POLL_MESSAGES"
    private const val REQUEST_CODE = 5001
    private const val INTERVAL_MS = 15 * 60 * 1000L

    fun schedule(context: Context) {
        if (!AppSettings.isMessageBackgroundEnabled(context)) {
            cancel(context)
            return
        }

        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = pendingIntent(context)
        // Errors from the alarm service are swallowed here, so a failed arm leaves no next poll
        // until something calls schedule again.
        runCatching {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MS,
                pendingIntent
            )
        }
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        runCatching { alarmManager.cancel(pendingIntent(context)) }
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        if (enabled) {
            schedule(context)
        } else {
            cancel(context)
        }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, MessagePollingReceiver::class.java).setAction(ACTION_POLL)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
