/*
 * Tests background message polling end to end through the alarm path: scheduling arms an alarm in
 * the shadow AlarmManager, firing it runs the receiver, and the receiver polls, posts
 * notifications and arms the next alarm. fireAlarm uses that re-arm as its completion signal,
 * assuming the armed list is empty right after firing. WhistleMessages is shared static state:
 * send queues a message for one account, and failWith makes the service answer with that status.
 * For that reason failWith is reset after every test. loginAs at the end is shared with other test
 * classes.
 */
package com.sellevex.idutmaterial

import android.app.AlarmManager
import android.app.Notification
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.MessageRepository
import com.sellevex.idutmaterial.data.WhistleHttp
import com.sellevex.idutmaterial.notification.MessagePollingScheduler
import com.sellevex.idutmaterial.ui.MessageBackgroundToggle
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.WhistleMessages

/** Job 8: the polling alarm's broadcast polls the campus service and posts a notification per new message. */
@RunWith(stubs.CampusTestRunner::class)
class MessagePollingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * failWith is static, so a failure left set here would leak into later tests.
     */
    @After fun serverUp() { WhistleMessages.failWith = null }

    // IDUTApp arms its alarms at start; each test arms the ones it means.
    @Before fun noAlarms() {
        val manager = app.getSystemService(AlarmManager::class.java)
        // Cancels by each alarm's PendingIntent, leaving the list empty so the counts below see
        // only alarms the test armed.
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation) }
    }

    private fun login(account: String) = loginAs(app, account)

    /** Fires the armed alarm and waits until the receiver, having polled, arms the next one. */
    private fun fireAlarm() {
        // The !! fails the test at once if nothing is armed.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        val deadline = System.currentTimeMillis() + 20_000
        while (alarms.scheduledAlarms.isEmpty() && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs work the receiver posted there, and the sleep gives its
            // background poll time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Reached after the 20 second deadline too, so a receiver that never re-arms fails here.
        assertTrue("receiver re-arms the alarm", alarms.scheduledAlarms.isNotEmpty())
    }

    @Test fun alarmPollsAndNotifiesEachNewMessageButNotOnFirstSync() {
        login("20230001")
        MessagePollingScheduler.schedule(app)
        fireAlarm()
        // The first poll only records what is already there as the baseline cache.
        assertEquals("first sync posts nothing", 0, notifications.size())
        assertTrue(MessageRepository.cached(app).isNotEmpty())

        WhistleMessages.send("20230001", "体测补测通知", "补测安排在周五下午。", "体育部")
        // Sent to another account, so the count of two below shows the poll only reads the
        // logged-in account.
        WhistleMessages.send("20230002", "别人的消息", "不该出现在这个账号。")
        WhistleMessages.send("20230001", "停水通知", "明天上午宿舍区停水。", "后勤处")
        fireAlarm()

        val posted = notifications.allNotifications
        assertEquals(2, posted.size)
        val titles = posted.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()
        assertEquals(setOf("体测补测通知", "停水通知"), titles)
        // Tapping one opens the launcher activity on the messages tab.
        val open = shadowOf(posted.first().contentIntent).savedIntent
        assertEquals("com.sellevex.idutmaterial.MainActivity", open.component?.className)
        assertTrue(open.getBooleanExtra("open_messages", false))

        // Nothing new: nothing more.
        fireAlarm()
        // Messages already notified are not posted again.
        assertEquals(2, notifications.size())
    }

    @Test fun notificationsOffOrServerDownPostNothingAndKeepTheAlarm() {
        login("20230001")
        MessagePollingScheduler.schedule(app)
        fireAlarm()
        AppSettings.setMessageNotifyEnabled(app, false)
        WhistleMessages.send("20230001", "静音时到的消息", "不弹通知。")
        // The message is polled while muted and counted as seen, so it is never posted later; the
        // single title at the end shows this.
        fireAlarm()
        assertEquals(0, notifications.size())

        AppSettings.setMessageNotifyEnabled(app, true)
        WhistleMessages.failWith = 500
        WhistleMessages.send("20230001", "服务端故障时的消息", "等恢复后再提醒。")
        // A 500 posts nothing, yet fireAlarm still requires the alarm to be re-armed.
        fireAlarm()
        assertEquals(0, notifications.size())
        WhistleMessages.failWith = null
        // After recovery only the message held back by the failure is posted.
        fireAlarm()
        assertEquals(listOf("服务端故障时的消息"), notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test fun turningBackgroundPollingOffCancelsTheAlarm() {
        login("20230001")
        val background = mutableStateOf(true)
        // MessageBackgroundToggle returns a handler, and invoking it with the new value applies
        // the switch.
        MessageBackgroundToggle(app, background)(true)
        assertEquals(1, alarms.scheduledAlarms.size)
        MessageBackgroundToggle(app, background)(false)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // A later schedule (boot, app start) keeps it off.
        MessagePollingScheduler.schedule(app)
        // schedule reads the stored off setting and arms nothing.
        assertNull(alarms.peekNextScheduledAlarm())
    }
}

/** Logs in through the campus service stand-in and keeps the session as the app does after a password login. */
internal fun loginAs(context: Context, studentNumber: String) {
    // Passwords of stubs/campus-data.json's accounts.
    val password = mapOf("20230001" to "dlut@2023", "20230003" to "Xinghai#3").getValue(studentNumber)
    // Calls the login endpoint directly through WhistleHttp and saves the session itself, instead
    // of going through WhistleAuth.
    val answer = WhistleHttp.call(
        context, "https://service.m.dlut.edu.cn/whistlenew/index.php",
        mapOf("m" to "user", "a" to "login", "student_number" to studentNumber, "password" to password),
    )
    // getString throws if a field is missing, which fails the calling test.
    val data = JSONObject(answer.body).getJSONObject("data")
    // tgtinfo is kept as the array's JSON text.
    AuthManager.saveWhistleSession(
        context, data.getString("skey"), data.getString("name"), studentNumber, data.getJSONArray("tgtinfo").toString(),
        data.getString("verify"), data.getString("identity"), data.getString("uid"), data.getString("pword"),
    )
}
