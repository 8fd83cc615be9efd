package com.sellevex.idutmaterial

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.ScheduleRepository
import com.sellevex.idutmaterial.notification.ReminderScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import stubs.AcademicSystem

/** Job 21: course reminders armed from a loaded timetable, posted when their alarm fires, re-armed after boot. */
@RunWith(stubs.CampusTestRunner::class)
class ReminderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(AlarmManager::class.java)
    private val alarms = shadowOf(manager)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    // IDUTApp arms its alarms at start; each test arms the ones it means.
    @Before fun noAlarms() = alarms.scheduledAlarms.forEach { manager.cancel(it.operation) }

    private fun reminders(): List<ScheduledAlarm> = alarms.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == "com.sellevex.idutmaterial.action.REMIND" }
        .sortedBy { it.triggerAtTime }

    /** Loads the timetable as ScheduleActivity does after a load, which hands it to the scheduler. */
    private fun loadTimetable() {
        AcademicSystem.startTerm(1)
        loginAs(app, "20230001")
        AuthManager.injectSession(app)
        val schedule = (ScheduleRepository.load() as ScheduleRepository.Result.Ok).schedule
        ReminderScheduler.updateSchedule(app, schedule)
    }

    @Test fun aLoadedTimetableArmsRemindersThatPostTheCourseAndComeBackAfterBoot() {
        loadTimetable()
        val armed = reminders()
        val now = System.currentTimeMillis()
        // 高等数学A meets every Monday: at least two in the next 14 days, each 15 minutes before a class.
        assertTrue(armed.size >= 2)
        assertTrue(armed.all { it.triggerAtTime > now && it.triggerAtTime <= now + 14 * 86_400_000L })
        val first = shadowOf(armed.first().operation).savedIntent
        val title = first.getStringExtra("title")
        // Each course's time in the semester's units: its start unit's start to its end unit's end.
        val times = mapOf("高等数学A" to "08:00-09:35", "大学物理" to "10:05-11:40", "程序设计基础" to "13:30-15:05", "体育" to "15:35-17:10")
        assertTrue(title in times)

        alarms.fireAlarm(armed.first())
        shadowOf(Looper.getMainLooper()).idle()
        val posted = notifications.allNotifications.single()
        assertEquals("上课提醒 · $title", posted.extras.getString(Notification.EXTRA_TITLE))
        val text = posted.extras.getString(Notification.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("15 分钟后上课 · ") && " ${times[title]} · " in text)
        assertEquals(ScheduleActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)

        // A reboot drops every alarm; BOOT_COMPLETED arms the same reminders from the stored timetable.
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(armed.map { it.triggerAtTime }, reminders().map { it.triggerAtTime })
    }

    @Test fun courseAndExamRemindersOffLeaveNoAlarm() {
        loadTimetable()
        assertTrue(reminders().isNotEmpty())
        AppSettings.setCourseReminderEnabled(app, false)
        AppSettings.setExamReminderEnabled(app, false)
        ReminderScheduler.onSettingsChanged(app)
        assertTrue(reminders().isEmpty())
        // Nor does a reboot bring any back, the daily refresh included.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarms.scheduledAlarms.none { shadowOf(it.operation).savedIntent.component?.className?.contains("Reminder") == true })
    }
}
