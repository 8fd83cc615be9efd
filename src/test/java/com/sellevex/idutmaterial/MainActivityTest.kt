/*
 * Drives MainActivity under Robolectric and checks its tabs, its start-up network work and where
 * its tiles lead. The empty Compose rule has no activity of its own, so each test launches first
 * and then queries whichever composition MainActivity sets. The two wait helpers poll for up to 20
 * seconds, for a text node or for a request recorded by CampusServer, because start-up work
 * finishes asynchronously. Routing is checked by taking each started intent from the activity's
 * shadow in the order the clicks produced them.
 */
package com.sellevex.idutmaterial

import android.content.Context
import org.junit.Before
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.WhistleAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CampusServer
import stubs.CampusTestRunner

/** The main screen: its four tabs, the open_messages extra, module routing and AppRoot's start-up effects. */
@RunWith(CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h2400dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun onCampusWifi() = joinCampusWifi()

    /**
     * setup() takes the activity through create, start and resume, so its composition exists
     * before any node query.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Copies the recorded requests before scanning them, as start-up effects may still be
     * appending to the list.
     */
    private fun waitForRequest(part: String) =
        compose.waitUntil(20_000) { CampusServer.requests.toList().any { part in it } }

    @Test
    fun startsOnHomeWithFourTabsAndRoutesModules() {
        // Logs in before launch so the start-up effects run with a session.
        runBlocking { WhistleAuth.login(context, "20230001", "dlut@2023", "") }
        // Counted before launch, so drop(seen) below only looks at requests this launch made.
        val seen = CampusServer.requests.size
        val activity = launch()
        for (tab in listOf("首页", "通知", "服务", "我的")) compose.onNodeWithText(tab).assertExists()
        // Start-up effects: the silent update check offers the stand-in's newer release, the
        // message poll and the grade entry resolve reach the campus app service.
        waitFor("下载并安装")
        waitForRequest("reSendMsgInfo")
        assertTrue(CampusServer.requests.drop(seen).any { "api.github.com" in it })
        // Dismisses the update dialog so the clicks that follow reach the screen behind it.
        compose.onNodeWithText("稍后").performClick()

        compose.onNodeWithText("成绩查询").performClick()
        // nextStartedActivity hands back the oldest start not yet taken, so each assertion
        // consumes exactly one click's start.
        assertEquals(WebActivityClass, shadowOf(activity).nextStartedActivity.component?.className)
        // 考试安排 is on the 服务 tab, so the tab is switched first.
        compose.onNodeWithText("服务").performClick()
        compose.onNodeWithText("考试安排").performClick()
        assertEquals(ExamActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The academic system's web entry carries the injected session, so it opens over https.
        compose.onNodeWithText("大工教务").performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("extra_url")!!.startsWith("https://jxgl."))
    }

    @Test
    fun openMessagesExtraOpensTheMessagesTab() {
        // No login here, so the messages tab shows its logged-out prompt, and that prompt proves
        // which tab opened.
        launch(Intent(context, MainActivity::class.java).putExtra("open_messages", true))
        waitFor("登录后查看学校消息")
    }

    private companion object {
        val WebActivityClass: String = com.sellevex.idutmaterial.web.WebActivity::class.java.name
    }
}
