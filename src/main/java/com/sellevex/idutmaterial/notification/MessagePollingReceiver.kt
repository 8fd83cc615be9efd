package com.sellevex.idutmaterial.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MessagePollingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != MessagePollingScheduler.ACTION_POLL) return
        if (!AppSettings.isMessageBackgroundEnabled(context)) return

        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine can finish
        // polling before the process may be reclaimed.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                MessageRepository.poll(context.applicationContext, true)
            } catch (_: Exception) {
                // Keep the alarm chain alive even if one cycle fails.
            } finally {
                // The alarm is one-shot, so the next poll is armed here on every outcome, before the
                // broadcast ends and the process may be frozen. If this step is skipped, background
                // polling stops until the next boot or schedule call.
                MessagePollingScheduler.schedule(context.applicationContext)
                pendingResult.finish()
            }
        }
    }
}
