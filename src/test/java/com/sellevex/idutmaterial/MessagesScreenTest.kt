/*
 * Hosts MessagesScreen in a bare ComponentActivity, passing index 0 and a callback that records
 * that login was requested. The checks run against accounts in the campus data. Order on screen is
 * asserted by comparing the top edges of nodes in root coordinates, where a smaller value is
 * higher up. dayLabel rebuilds the header text a past day should show, so the expected strings
 * follow the year the tests run in. failWith is static and is reset after each test.
 */
package com.sellevex.idutmaterial

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.Diagnostics
import com.sellevex.idutmaterial.data.LoginBus
import com.sellevex.idutmaterial.data.MessageRepository
import com.sellevex.idutmaterial.ui.MessagesScreen
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CampusServer
import stubs.WhistleMessages

/**
 * Job 7: the 通知 tab. MainActivity (which hosts it as AppRoot's tab 1) isn't in the build yet, so
 * the screen runs in a plain activity with the arguments AppRoot passes.
 */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class MessagesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set only by the screen's login callback; the logged-out test reads it.
     */
    private var loginOpened = false

    @After fun serverUp() { WhistleMessages.failWith = null }

    private fun showScreen() {
        // The activity is taken to resumed first, and then setContent gives it the screen.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { IdutTheme { MessagesScreen(0) { loginOpened = true } } }
    }

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * fetchSemanticsNode throws unless exactly one node matches, so every text passed here must be
     * unique on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    // Days before yesterday read as month and day (with the year when it isn't this year).
    private fun dayLabel(day: LocalDate) =
        if (day.year == LocalDate.now().year) "${day.monthValue}月${day.dayOfMonth}日" else "${day.year}年${day.monthValue}月${day.dayOfMonth}日"

    @Test fun showsTheAccountsMessagesNewestFirstByDayAndOpensTheFullText() {
        loginAs(app, "20230003")
        // With diagnostics on, the screen adds the line beginning 调试：, which is asserted below.
        Diagnostics.setEnabled(app, true)
        showScreen()
        waitForText("校园卡系统维护")

        compose.onNodeWithText("2 条未读").assertExists()
        compose.onNodeWithText("调试：", substring = true).assertExists()
        compose.onAllNodesWithText("学院年终总结会").assertCountEquals(0) // another account's
        // Newest first, one header per day.
        val dec14 = dayLabel(LocalDate.of(2026, 12, 14))
        val dec10 = dayLabel(LocalDate.of(2026, 12, 10))
        // Exactly one header for the day, even though two messages fall on it.
        compose.onAllNodesWithText(dec14).assertCountEquals(1)
        assertTrue(top(dec14) < top("图书馆寒假开放时间"))
        assertTrue(top("图书馆寒假开放时间") < top("期末考试安排通知"))
        assertTrue(top("期末考试安排通知") < top(dec10))
        assertTrue(top(dec10) < top("校园卡系统维护"))

        // The card previews the first line; the detail fetches and shows the whole text.
        val full = "2026-2027学年秋季学期期末考试将于1月5日开始。\n请登录教务系统查看个人考试安排，并携带学生证按时参加。"
        compose.onAllNodesWithText(full).assertCountEquals(0)
        // Counted before the click, so the assertion below proves the click started a new fetch of
        // message 10001.
        val fetchesBefore = CampusServer.requests.count { "getMsgInfo" in it && "msg_id=10001" in it }
        compose.onNodeWithText("期末考试安排通知").performClick()
        waitForText(full)
        assertTrue(CampusServer.requests.count { "getMsgInfo" in it && "msg_id=10001" in it } > fetchesBefore)
        compose.onNodeWithText("关闭").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(full).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun serverTurningTheSessionAwayShowsTheCachedMessagesWithTheNotice() {
        loginAs(app, "20230003")
        // Fills the cache with a poll that does not notify, before the service starts refusing.
        runBlocking { MessageRepository.poll(app, notifyNew = false) }
        // The 403 applies only to the screen's own load, which then falls back to the cache with
        // its notice.
        WhistleMessages.failWith = 403
        showScreen()
        waitForText("登录后查看消息，先显示已缓存的消息。")
        compose.onNodeWithText("期末考试安排通知").assertExists()
        compose.onNodeWithText("校园卡系统维护").assertExists()
    }

    @Test fun loggedOutShowsTheLoginCard() {
        LoginBus.refresh(app)
        showScreen()
        waitForText("登录后查看学校消息")
        compose.onNodeWithText("去登录").performClick()
        // The login button reaches the callback that AppRoot would pass in.
        assertTrue(loginOpened)
    }
}
