package com.sellevex.idutmaterial

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.SportsSessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Keeps the campus-run status in an ongoing notification while monitoring is on and a sports
 * session is stored. CampusRunHeartbeat's alarms wake it every minute; each start refreshes once.
 */
class CampusRunService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var refreshJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!AppSettings.isCampusRunMonitoringEnabled(this) || SportsSessionStore.get(this) == null) {
            stop(this)
            return START_NOT_STICKY
        }
        // A heartbeat that arrives while a refresh still runs adds nothing.
        if (refreshJob?.isActive != true) {
            refreshJob = scope.launch { runCatching { CampusRunQuickRefresh.refresh(this@CampusRunService) } }
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away may kill the process; the restart alarm brings monitoring back.
        if (AppSettings.isCampusRunMonitoringEnabled(this)) CampusRunHeartbeat.scheduleRestart(this)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "campus_run_v1"
        private const val NOTIFICATION_ID = 9201

        fun start(context: Context) {
            // The alarms are armed here too, so the heartbeat runs even if the system delays
            // the service.
            CampusRunHeartbeat.schedule(context)
            context.startService(Intent(context, CampusRunService::class.java))
        }

        fun stop(context: Context) {
            CampusRunHeartbeat.cancelAll(context)
            context.stopService(Intent(context, CampusRunService::class.java))
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        }

        fun refresh(context: Context) {
            context.startService(Intent(context, CampusRunService::class.java))
        }

        /** Posts or updates the ongoing status; skipped once monitoring was turned off meanwhile. */
        internal fun showStatus(context: Context, title: String, text: String) {
            if (!AppSettings.isCampusRunMonitoringEnabled(context) || SportsSessionStore.get(context) == null) return
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            if (manager.getNotificationChannel(CHANNEL) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL, "校园跑监控", NotificationManager.IMPORTANCE_LOW).apply {
                        description = "跑步时在通知栏显示校园跑状态"
                        setShowBadge(false)
                    },
                )
            }
            val open = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                Intent(context, CampusRunActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
                .build()
            manager.notify(NOTIFICATION_ID, notification)
        }
    }
}
