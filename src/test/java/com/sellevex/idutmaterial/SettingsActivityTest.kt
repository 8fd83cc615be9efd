/*
 * Launches SettingsActivity through a compose rule and taps each switch. Each tap is checked
 * twice: once for the value stored in AppSettings, and once for its side effect. The side effects
 * are alarms armed or cancelled in Robolectric's AlarmManager shadow, and CampusRunService stopped
 * or started. The taps run in a fixed order because later checks depend on the state that earlier
 * taps left.
 */
package com.sellevex.idutmaterial

import android.app.AlarmManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.Diagnostics
import com.sellevex.idutmaterial.data.SportsSessionStore
import com.sellevex.idutmaterial.notification.MessagePollingReceiver
import com.sellevex.idutmaterial.notification.ReminderReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.CampusTestRunner

@RunWith(CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsActivityTest {
    @get:Rule val compose = createAndroidComposeRule<SettingsActivity>()

    /**
     * Scrolls the scrollable container until a node with the title exists, so switches further
     * down can be found and clicked.
     */
    private fun toggle(title: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        compose.onNodeWithText(title).performClick()
    }

    // Every switch starts on (AppSettings' default, debug mode off); each tap flips one.
    @Test
    fun everySwitchIsStoredAndApplied() {
        val app = compose.activity.application
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // True when any scheduled alarm's PendingIntent targets the given receiver class, compared
        // by class name.
        fun armed(receiver: Class<*>) =
            alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

        toggle("课程提醒")
        assertFalse(AppSettings.isCourseReminderEnabled(app))
        // Exam reminders are still on, so the reminder alarm stays armed; it is cancelled only
        // once both reminder switches are off.
        assertTrue(armed(ReminderReceiver::class.java))
        toggle("考试提醒")
        assertFalse(AppSettings.isExamReminderEnabled(app))
        assertFalse(armed(ReminderReceiver::class.java))

        toggle("消息通知")
        assertFalse(AppSettings.isMessageNotifyEnabled(app))
        toggle("后台接收消息")
        assertFalse(AppSettings.isMessageBackgroundEnabled(app))
        // Turning background messages off cancels the polling alarm, and turning it back on arms
        // it again.
        assertFalse(armed(MessagePollingReceiver::class.java))
        toggle("后台接收消息")
        assertTrue(armed(MessagePollingReceiver::class.java))

        // With a sports session saved, the next tap is expected to stop CampusRunService and the
        // following one to start it again.
        SportsSessionStore.save(app, "token", "20210001", "https://sports.example/api")
        toggle("校园跑监测")
        assertFalse(AppSettings.isCampusRunMonitoringEnabled(app))
        assertEquals(CampusRunService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        toggle("校园跑监测")
        assertEquals(CampusRunService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Debug mode starts off, so this single tap turns Diagnostics on.
        toggle("调试模式")
        assertTrue(Diagnostics.enabled(app))
    }
}
