/*
 * Exercises CampusRunActivity and its background monitoring through Robolectric shadows of
 * AlarmManager, NotificationManager and the application's started and stopped services. A session
 * saved in SportsSessionStore decides what the screen shows and whether CampusRunService and its
 * heartbeat alarm start. Without a session only a login row appears and nothing is started. The
 * heartbeat is followed from the alarm's PendingIntent through the receiver to the ongoing
 * notification, and CampusRunToggle then switches everything off. Every repository load ends in
 * the same exception, so that exception's message is the text the tests wait for on screen and in
 * the notification.
 */
package com.sellevex.idutmaterial

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.SportsSessionStore
import com.sellevex.idutmaterial.ui.CampusRunToggle
import com.sellevex.idutmaterial.web.SportsWebActivity
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Campus run: login row, loading through SportsRepository, refresh, expiry, monitoring. */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CampusRunTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so every use fetches the shadow of the application's current AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The monitoring service's component, compared with what the shadow application records as
     * started or stopped.
     */
    private val service = ComponentName(app, CampusRunService::class.java)

    // SportsRepository's requests stop at the platform's hidden digest name: this is the error
    // that comes back, before anything is sent.
    private val hiddenDigestError = runCatching { MessageDigest.getInstance("") }.exceptionOrNull()!!.message!!

    // IDUTApp arms its own alarms at start; the tests count only the campus run's.
    @Before fun noAlarms() {
        // Cancels every scheduled alarm through its PendingIntent, so the later single() and
        // isEmpty() checks see only alarms the activity arms.
        val manager = app.getSystemService(AlarmManager::class.java)
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation) }
    }

    /**
     * Saves a token, a student number and a base address. Tests that need the logged-in screen
     * call this before they build the activity.
     */
    private fun storeSession() = SportsSessionStore.save(app, "token-1", "20210001", "http://202.118.65.138:8081/mobile/")

    /**
     * Uses an exact text match with a 10 s timeout, because the error text appears only after the
     * asynchronous load fails.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun withoutSessionShowsLoginRowThatOpensWebLogin() {
        val activity = Robolectric.buildActivity(CampusRunActivity::class.java).setup().get()
        compose.onNodeWithText("登录体育平台").performClick()
        // The login page is started for a result, so nextStartedActivityForResult is read rather
        // than nextStartedActivity. The mode and path extras choose SportsWebActivity's login flow
        // and its landing page.
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SportsWebActivity::class.java.name, login.component?.className)
        assertEquals("login", login.getStringExtra("extra_mode"))
        assertEquals("/mobile/#/extExercise", login.getStringExtra("extra_path"))
        // No session: monitoring is not started.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun storedSessionLoadsAndRefreshShowsLoginOnceTheSessionIsGone() {
        storeSession()
        Robolectric.buildActivity(CampusRunActivity::class.java).setup()
        compose.onNodeWithText("已登录体育平台").assertExists()
        // The load fails, but the session row stays and the failure message is shown beside it.
        waitForText(hiddenDigestError)
        compose.onNodeWithText("校园跑网页版").assertExists()

        // An expired session is dropped; the refresh button reloads and brings the login row back.
        SportsSessionStore.clear(app)
        compose.onNodeWithText("刷新").performClick()
        compose.onNodeWithText("登录体育平台").assertExists()
        compose.onNodeWithText("校园跑网页版").assertDoesNotExist()
    }

    @Test
    fun monitoringRunsServiceHeartbeatAndNotificationUntilSwitchedOff() {
        storeSession()
        val first = Robolectric.buildActivity(CampusRunActivity::class.java).setup()
        assertEquals(service, shadowOf(app).nextStartedService.component)
        assertTrue(SportsSessionStore.isMonitoring(app))
        // single() fails if the activity armed no alarm or more than one.
        val heartbeat = alarms.scheduledAlarms.single()

        // The alarm's broadcast reaches the receiver, which re-arms the next tick and refreshes
        // into the ongoing notification.
        heartbeat.operation!!.send()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Runs the main looper until the receiver's asynchronous refresh posts a notification, and
        // fails after 10 s.
        idleMainUntil(10_000) { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The notification text is the same exception message, which shows the receiver went
        // through the same failing load.
        assertEquals(hiddenDigestError, shown.extras.getString(Notification.EXTRA_TEXT))
        // There is still exactly one alarm, because re-arming replaced the alarm that fired
        // instead of adding a second one.
        assertEquals(1, alarms.scheduledAlarms.size)

        // Invokes the toggle with false, the value a switch turned off would pass;
        // mutableStateOf(true) supplies the current switch state it updates.
        CampusRunToggle(app, mutableStateOf(true)).invoke(false)
        assertEquals(service, shadowOf(app).nextStoppedService.component)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
        // Both the user setting and the store's monitoring flag must be cleared.
        assertTrue(!AppSettings.isCampusRunMonitoringEnabled(app) && !SportsSessionStore.isMonitoring(app))

        // Off, the screen keeps the run rows away and starts nothing.
        first.pause().stop().destroy()
        // Clears the recorded service starts, so the next nextStartedService check sees only what
        // the new activity does.
        shadowOf(app).clearStartedServices()
        Robolectric.buildActivity(CampusRunActivity::class.java).setup()
        compose.onNodeWithText("校园跑监控已关闭，可在设置中开启").assertExists()
        compose.onNodeWithText("校园跑网页版").assertDoesNotExist()
        // With monitoring off, the new screen stops the service again and starts none.
        assertNotNull(shadowOf(app).nextStoppedService)
        assertNull(shadowOf(app).nextStartedService)
    }
}
