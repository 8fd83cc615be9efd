package com.sellevex.idutmaterial.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.sellevex.idutmaterial.R
import com.sellevex.idutmaterial.data.CampusMessage

/** 新到校园消息的通知：点开回到主界面的「通知」页。 */
object MessageNotifications {
    const val CHANNEL_MESSAGE = "campus_message_v1"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Created only when missing, so the user's own channel settings are kept.
        if (manager.getNotificationChannel(CHANNEL_MESSAGE) == null) {
            NotificationChannel(
                CHANNEL_MESSAGE,
                "校园消息",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "学校推送的新消息"
                setShowBadge(true)
            }.also(manager::createNotificationChannel)
        }
    }

    fun notifyNew(context: Context, message: CampusMessage) {
        ensureChannel(context)
        // One notification per message id, so a message is never shown twice side by side.
        val notificationId = "message:${message.id}".hashCode()
        // The launcher entry is MainActivity; asking the package manager for it keeps this
        // notifier (which MessageRepository calls) free of the UI layer.
        val openIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            // SINGLE_TOP hands the intent to a running MainActivity's onNewIntent, which opens the tab.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_messages", true)
        } ?: return
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val text = message.content.ifBlank { message.source }
        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGE)
            .setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle(message.title)
            .setContentText(text)
            .setSubText(message.source)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .apply { if (message.timeMillis > 0) setWhen(message.timeMillis) }
            .build()

        context.getSystemService(NotificationManager::class.java)
            .notify(notificationId, notification)
    }
}
