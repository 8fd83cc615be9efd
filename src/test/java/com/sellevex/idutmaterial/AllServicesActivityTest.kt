/*
 * Drives AllServicesActivity under Robolectric against the server that the test runner answers,
 * and logs in through WhistleAuth first whenever the activity needs a session. The first test
 * follows the normal path: the list loads, a search narrows it, an app is added to
 * OfficialServiceStore and removed again, an app opens in WebActivity, and an app with no web
 * address is refused with a toast. The second test covers the logged-out prompt, a failed load
 * followed by retry, and the cached list shown when the server fails again. WhistleApps.down is a
 * switch shared with the server side, so each test sets it in the order its scenario needs.
 */
package com.sellevex.idutmaterial

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.sellevex.idutmaterial.data.OfficialServiceStore
import com.sellevex.idutmaterial.data.WhistleAuth
import com.sellevex.idutmaterial.web.WebActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.WhistleApps

/** AllServicesActivity against the app-list stand-in: load, search, add/remove, open, failure and cache. */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AllServicesActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, so a test that fails while the switch is on cannot leave the next
     * test with a failing server.
     */
    @After
    fun serverUp() {
        WhistleApps.down = false
    }

    private fun login() {
        // The empty last argument sends no captcha. The result's toString is the assertion
        // message, so a failed login reports which LoginResult came back.
        val result = runBlocking { WhistleAuth.login(context, "20230002", "lingshui88", "") }
        assertTrue(result.toString(), result is WhistleAuth.LoginResult.Success)
    }

    /**
     * Polls the semantics tree for up to 20 s because the list loads asynchronously. Substring
     * matching lets "共 4 项" also match inside longer counter text such as "匹配 1 项 / 共 4 项".
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun loadsSearchesAddsRemovesAndOpens() {
        login()
        val scenario = ActivityScenario.launch(AllServicesActivity::class.java)
        // Opening apps the student may see, most popular first; closed and teachers' apps are left out.
        waitFor("共 4 项")
        compose.onNodeWithText("成绩查询").assertIsDisplayed()
        compose.onNodeWithText("迎新系统").assertDoesNotExist()
        compose.onNodeWithText("教职工考勤").assertDoesNotExist()

        // The screen has a single editable field, so hasSetTextAction finds the search box. "学工"
        // narrows four apps to one, and the counter shows both the match count and the total.
        compose.onNode(hasSetTextAction()).performTextInput("学工")
        compose.onNodeWithText("匹配 1 项 / 共 4 项").assertIsDisplayed()
        compose.onNodeWithText("成绩查询").assertDoesNotExist()
        // Only one row is visible, so "加入" is unique. After the add the same button reads "移出",
        // and the store keeps the app under its display name.
        compose.onNodeWithText("加入").performClick()
        assertEquals(listOf("智慧学工"), OfficialServiceStore.load(context).map { it.name })
        compose.onNodeWithText("移出").performClick()
        assertEquals(emptyList<String>(), OfficialServiceStore.load(context))

        // Clicking the row itself, not its button, opens the app. The started intent carries the
        // address under the "extra_url" key.
        compose.onNodeWithText("智慧学工").performClick()
        scenario.onActivity { activity ->
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(WebActivity::class.java.name, next.component?.className)
            assertTrue(next.getStringExtra("extra_url")!!.startsWith("https://xg.dlut.edu.cn/mobile/"))
        }

        // An app without a web address can't be added.
        compose.onNode(hasSetTextAction()).performTextClearance()
        // The field was cleared on the previous line because performTextInput appends to whatever
        // query is already there.
        compose.onNode(hasSetTextAction()).performTextInput("地图")
        compose.onNodeWithText("加入").performClick()
        // The refusal is checked both as the toast text and as an unchanged, empty store.
        assertEquals("这个原版服务没有提供网页地址，不能加入服务列表。", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), OfficialServiceStore.load(context))
        scenario.close()
    }

    @Test
    fun failureRetryAndCachedListWhenServerFails() {
        // use closes each scenario at the end of its block, so every launch re-reads the session
        // and the cache from scratch.
        ActivityScenario.launch(AllServicesActivity::class.java).use {
            // This launch runs before login(), so the activity has no session and shows the login
            // prompt instead of fetching.
            waitFor("请先登录")
            compose.onNodeWithText("去登录").assertIsDisplayed()
        }
        login()
        WhistleApps.down = true
        ActivityScenario.launch(AllServicesActivity::class.java).use {
            waitFor("服务列表暂时拉取不到")
            // The server is restored before retry is pressed, so the second request succeeds; that
            // successful load is what writes the cache the next launch reads.
            WhistleApps.down = false
            compose.onNodeWithText("重试").performClick()
            waitFor("共 4 项")
        }
        // The next visit reads the list saved by the last load, even though the server is down.
        WhistleApps.down = true
        ActivityScenario.launch(AllServicesActivity::class.java).use {
            // "上次缓存" marks the list as read from the cache rather than from the server.
            waitFor("上次缓存")
            compose.onNodeWithText("成绩查询").assertIsDisplayed()
        }
    }
}
