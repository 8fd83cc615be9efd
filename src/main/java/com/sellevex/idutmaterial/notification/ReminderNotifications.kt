/*
 * Posts high-priority course and exam reminders, plus a fixed test notification, and each one
 * opens an app screen when tapped. Every post first makes sure both channels exist. It then builds
 * a tap intent whose request code is the notification id. Course and exam ids are hashes of a
 * prefixed string of title, detail and start text, so posting the same reminder twice replaces the
 * first notification instead of stacking a second one.
 */
package com.sellevex.idutmaterial.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.sellevex.idutmaterial.ExamActivity
import com.sellevex.idutmaterial.R
import com.sellevex.idutmaterial.ScheduleActivity

object ReminderNotifications {
    const val CHANNEL_COURSE = "course_reminder_v1"
    const val CHANNEL_EXAM = "exam_reminder_v1"

    /**
     * Each channel is created only when missing. After creation the system keeps the channel's
     * importance and any user changes, so edits to these settings reach only devices that don't
     * yet have the channel id.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_COURSE) == null) {
            NotificationChannel(
                CHANNEL_COURSE,
                "上课提醒",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "课程开始前 15 分钟提醒"
                enableVibration(true)
                setShowBadge(true)
            }.also(manager::createNotificationChannel)
        }
        if (manager.getNotificationChannel(CHANNEL_EXAM) == null) {
            NotificationChannel(
                CHANNEL_EXAM,
                "考试提醒",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "考试开始前 15 分钟提醒"
                enableVibration(true)
                setShowBadge(true)
            }.also(manager::createNotificationChannel)
        }
    }

    /**
     * The "course:" and "exam:" prefixes keep a course and an exam with equal fields on separate
     * ids. The detail is appended to the body only when it is not blank.
     */
    fun notifyCourse(context: Context, title: String, detail: String, startText: String) {
        notify(
            context,
            CHANNEL_COURSE,
            "course:$title$detail$startText".hashCode(),
            "上课提醒 · $title",
            "15 分钟后上课 · $startText${if (detail.isBlank()) "" else " · $detail"}",
            ScheduleActivity::class.java,
            NotificationCompat.CATEGORY_REMINDER
        )
    }

    fun notifyExam(context: Context, title: String, detail: String, startText: String) {
        notify(
            context,
            CHANNEL_EXAM,
            "exam:$title$detail$startText".hashCode(),
            "考试提醒 · $title",
            "15 分钟后考试 · $startText${if (detail.isBlank()) "" else " · $detail"}",
            ExamActivity::class.java,
            NotificationCompat.CATEGORY_REMINDER
        )
    }

    /**
     * Uses the course channel and a fixed id, so running the test again replaces the earlier test
     * notification.
     */
    fun notifyTest(context: Context) {
        notify(
            context,
            CHANNEL_COURSE,
            7001,
            "提醒功能测试",
            "如果你看到这条通知，课程和考试提醒通道正常。",
            ScheduleActivity::class.java,
            NotificationCompat.CATEGORY_REMINDER
        )
    }

    private fun notify(
        context: Context,
        channelId: String,
        notificationId: Int,
        title: String,
        text: String,
        targetActivity: Class<*>,
        category: String,
    ) {
        // Runs before every post, so a notification is never sent to a channel that does not exist
        // yet.
        ensureChannels(context)
        val openIntent = Intent(context, targetActivity).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent. Android 12 and later requires a mutability flag such as FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(category)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Posting with an id that is already shown updates that notification in place.
        context.getSystemService(NotificationManager::class.java)
            .notify(notificationId, notification)
    }
}
