/*
 * Arms one-shot wake-up alarms that broadcast to CampusRunHeartbeatReceiver: a heartbeat and a
 * restart. Each alarm's PendingIntent is built from its own action and request code with
 * FLAG_UPDATE_CURRENT. Scheduling again therefore replaces the pending alarm rather than adding
 * one, and cancel rebuilds an equal intent to match it. schedule arms a single tick, so the chain
 * continues only because the receiver calls schedule again on every heartbeat.
 */
package com.sellevex.idutmaterial

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

/**
 * Arms AlarmManager wakes that fire the heartbeat receiver to refresh the campus-run state.
 * The heartbeat uses setAlarmClock and falls back to an allow-while-idle alarm if that call throws.
 */
object CampusRunHeartbeat {

    const val ACTION_HEARTBEAT = "com.sellevex.idutmaterial.action.CAMPUS_RUN_HEARTBEAT"
    const val ACTION_RESTART = "com.sellevex.idutmaterial.action.CAMPUS_RUN_RESTART"

    /**
     * One minute between heartbeats. Each alarm fires once, so this is the gap between re-arms,
     * not a repeat interval.
     */
    private const val HEARTBEAT_INTERVAL_MS = 60_000L

    /**
     * Separate request codes keep the heartbeat, restart and show PendingIntents distinct, so
     * cancelling one never cancels another.
     */
    private const val REQUEST_HEARTBEAT = 9101
    private const val REQUEST_RESTART = 9102
    private const val REQUEST_SHOW = 9103

    fun schedule(context: Context) {
        scheduleClock(context, HEARTBEAT_INTERVAL_MS)
    }

    private fun scheduleClock(context: Context, delayMs: Long) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // setAlarmClock takes wall-clock time, so this uses currentTimeMillis. The fallback uses
        // elapsedRealtime because it arms ELAPSED_REALTIME_WAKEUP, and mixing the two clocks would
        // misplace the trigger.
        val trigger = System.currentTimeMillis() + delayMs
        // Activity the system opens when the user taps the shown alarm-clock entry.
        val show = PendingIntent.getActivity(
            context,
            REQUEST_SHOW,
            Intent(context, CampusRunActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        runCatching {
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(trigger, show),
                pendingIntent(context, ACTION_HEARTBEAT, REQUEST_HEARTBEAT),
            )
        }.onFailure {
            setAllowWhileIdle(context, SystemClock.elapsedRealtime() + delayMs, ACTION_HEARTBEAT, REQUEST_HEARTBEAT)
        }
    }

    /**
     * Clears only the heartbeat. A pending restart alarm still fires, while cancelAll clears both.
     */
    fun cancelHeartbeat(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        alarmManager.cancel(pendingIntent(context, ACTION_HEARTBEAT, REQUEST_HEARTBEAT))
    }

    fun cancelAll(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        alarmManager.cancel(pendingIntent(context, ACTION_HEARTBEAT, REQUEST_HEARTBEAT))
        alarmManager.cancel(pendingIntent(context, ACTION_RESTART, REQUEST_RESTART))
    }

    /**
     * For example, the default delay fires the restart broadcast 2,000 ms after now on the elapsed
     * clock.
     */
    fun scheduleRestart(context: Context, delayMs: Long = 2_000L) {
        setAllowWhileIdle(context, SystemClock.elapsedRealtime() + delayMs, ACTION_RESTART, REQUEST_RESTART)
    }

    private fun setAllowWhileIdle(context: Context, triggerAt: Long, action: String, requestCode: Int) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = pendingIntent(context, action, requestCode)
        runCatching {
            // On Android 12 and later without exact-alarm permission, the inexact allow-while-idle
            // call is used, since the exact one can throw SecurityException there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
            }
        }.onFailure {
            // Last resort. If plain set also fails, the error is swallowed and no alarm is armed.
            runCatching { alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending) }
        }
    }

    /**
     * FLAG_IMMUTABLE satisfies the mutability flag newer Android versions require.
     * FLAG_UPDATE_CURRENT lets an existing matching PendingIntent be reused.
     */
    private fun pendingIntent(context: Context, action: String, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, CampusRunHeartbeatReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
