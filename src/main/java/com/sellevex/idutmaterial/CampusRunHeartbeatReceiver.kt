package com.sellevex.idutmaterial

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.SportsSessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles the heartbeat and restart alarms. A heartbeat re-arms the next tick, then a direct refresh
 * runs under a partial wake lock while goAsync keeps the broadcast alive; the service is nudged too.
 */
class CampusRunHeartbeatReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or one with no action is ignored.
        val action = intent?.action ?: return
        // With monitoring off or no session, both alarms are cancelled, which ends the heartbeat
        // chain.
        if (!AppSettings.isCampusRunMonitoringEnabled(context) || SportsSessionStore.get(context) == null) {
            CampusRunHeartbeat.cancelAll(context)
            return
        }
        // Re-armed before the refresh, so a failing refresh cannot break the chain; restart alarms
        // are never re-armed here.
        if (action == CampusRunHeartbeat.ACTION_HEARTBEAT) {
            CampusRunHeartbeat.schedule(context)
        }
        // finish is always called in finally, even when the refresh throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            var wakeLock: PowerManager.WakeLock? = null
            try {
                wakeLock = holdCpu(context)
                CampusRunQuickRefresh.refresh(context)
            } catch (e: Throwable) {
            } finally {
                runCatching { if (wakeLock?.isHeld == true) wakeLock.release() }
                pending.finish()
            }
        }
        // Also ask the service to refresh; failures are ignored.
        runCatching { CampusRunService.refresh(context) }
    }

    /**
     * The 25-second timeout frees the CPU if the refresh hangs, and the lock is not
     * reference-counted, so one release frees it. On any failure this returns null and the refresh
     * runs without a lock.
     */
    private fun holdCpu(context: Context): PowerManager.WakeLock? = runCatching {
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return@runCatching null
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyDUT:CampusRunHeartbeat")?.apply {
            setReferenceCounted(false)
            acquire(25_000L)
        }
    }.getOrNull()
}
