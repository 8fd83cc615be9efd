package com.sellevex.idutmaterial

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.WhistleAuth
import com.sellevex.idutmaterial.ui.VirtualCardUiState
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.WhistleVirtualCard

/** Jobs 14 and 15: the card balance (with its web fallback) and the virtual card's payment code. */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun logIn(student: String, password: String) =
        assertTrue(runBlocking { WhistleAuth.login(app, student, password, "") } is WhistleAuth.LoginResult.Success)

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun showsTheBalanceOfTheAccountsLedger() {
        logIn("20230001", "dlut@2023")
        ActivityScenario.launch(CardActivity::class.java)
        waitFor("¥180.30")
        compose.onNodeWithText("张明 · 20230001").assertExists()
        compose.onNodeWithText("虚拟卡付款码").assertExists()
    }

    @Test fun needLoginOrErrorAnswersStartTheWebReader() {
        // Logged out the card service wants a login: the page read supplies the balance.
        val loggedOut = ActivityScenario.launch(CardActivity::class.java)
        val page = cardPage(loggedOut)
        shadowOf(page).performSuccessfulPageLoadClientCallbacks()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("\"66.60\"")
        waitFor("¥66.60")
        compose.onNodeWithText("官方玉兰卡网页", substring = true).assertExists()
        loggedOut.close()

        // An account without a card gets an error answer; when the page fails too, the failure shows.
        logIn("20230002", "lingshui88")
        val noCard = ActivityScenario.launch(CardActivity::class.java)
        val failing = cardPage(noCard)
        shadowOf(failing).performSuccessfulPageLoadClientCallbacks()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)); shadowOf(failing).lastEvaluatedJavascriptCallback?.onReceiveValue("\"\"") }
        waitFor("玉兰卡余额读取失败")
        compose.onNodeWithText("打开官方网页版").assertExists()
        compose.onNodeWithText("去登录").assertExists()
    }

    @Test fun virtualCardShowsCodeCountsDownTurnsPaidAndRenews() {
        logIn("20230004", "ganjingzi4")
        val scenario = ActivityScenario.launch(VirtualCardActivity::class.java)
        waitFor("秒后自动刷新")
        compose.onNodeWithContentDescription("付款码").assertExists()
        val first = code(scenario)

        // The code runs out after 300 s and a new one is shown; the old one can no longer pay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301))
        compose.waitUntil(15_000) { code(scenario).let { it != null && it != first } }
        waitFor("秒后自动刷新")
        val second = code(scenario)!!
        assertNotEquals(first, second)

        assertTrue(WhistleVirtualCard.pay(second, 1250, "西山食堂"))
        assertFalse("a code pays once", WhistleVirtualCard.pay(second, 1250, "西山食堂"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("支付成功")
        compose.onNodeWithText("西山食堂 消费 ¥12.50").assertExists()
    }

    @Test fun virtualCardAsksForLoginWhenLoggedOut() {
        ActivityScenario.launch(VirtualCardActivity::class.java)
        waitFor("请用学号密码重新登录")
        compose.onNodeWithText("去登录").assertExists()
    }

    private fun code(scenario: ActivityScenario<VirtualCardActivity>): String? {
        var url: String? = null
        scenario.onActivity { url = (it.state as? VirtualCardUiState.Ready)?.card?.url }
        return url
    }

    /** The fallback's hidden WebView, once the answer has started it, on the card page. */
    private fun cardPage(scenario: ActivityScenario<CardActivity>): WebView {
        var view: WebView? = null
        compose.waitUntil(15_000) { scenario.onActivity { view = findWebView(it.window.decorView) }; view != null }
        // A second resume may reload once more and replace the reader: take the one that stays.
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idle()
        scenario.onActivity { view = findWebView(it.window.decorView) }
        assertEquals(true, shadowOf(view).lastLoadedUrl?.contains("card.m.dlut.edu.cn%2Fhomerj%2FopenRjOAuthPage"))
        return view!!
    }

    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }
}
