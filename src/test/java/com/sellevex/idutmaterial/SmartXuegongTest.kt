/*
 * Tests SmartXuegongActivity's hand-off. When signed in, it resolves the entry from the
 * WhistleApps stub, starts WebActivity with the url and title extras, and finishes. When signed
 * out, or when the app list is down, it shows a message with a login or retry action and starts
 * nothing. A third test opens WebActivity directly and checks its toolbar title, the loaded url
 * and the session cookies placed in CookieManager.
 */
package com.sellevex.idutmaterial

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.appbar.MaterialToolbar
import com.sellevex.idutmaterial.web.WebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.WhistleApps

/** Jobs 18 and 19: 智慧学工 resolves its entry and opens it in WebActivity with the session. */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmartXuegongTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Resets the stub after each test so an outage set in one test does not carry into the next.
     */
    @After fun serverUp() { WhistleApps.down = false }

    /**
     * Waits up to 15 seconds until any node with the text exists, because the message appears only
     * after the activity has finished its lookup.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun loggedInOpensTheResolvedEntryInWebActivity() {
        loginAs(app, "20230001")
        val controller = Robolectric.buildActivity(SmartXuegongActivity::class.java).setup()
        val shadow = shadowOf(controller.get())
        // The hand-off happens after setup returns, so the main looper is idled until an activity
        // has been started.
        idleMainUntil { shadow.peekNextStartedActivity() != null }
        val started = shadow.nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        assertEquals("https://xg.dlut.edu.cn/mobile/", started.getStringExtra("extra_url"))
        assertEquals("智慧学工", started.getStringExtra("extra_title"))
        // The activity finishes itself once it has handed off to WebActivity.
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
    }

    @Test fun withoutLoginAsksToLogInAndWithTheListDownOffersRetry() {
        val first = Robolectric.buildActivity(SmartXuegongActivity::class.java).setup()
        waitForText("请先登录后再打开智慧学工。")
        compose.onNodeWithText("去登录").assertExists()
        // The first activity is destroyed before logging in, so the second one starts from its own
        // state.
        first.pause().stop().destroy()

        loginAs(app, "20230001")
        WhistleApps.down = true
        val second = Robolectric.buildActivity(SmartXuegongActivity::class.java).setup()
        waitForText("暂时没有拿到智慧学工入口，请稍后重试。")
        compose.onNodeWithText("重试").assertExists()
        // With the list down, the retry message is shown and no activity is started.
        assertEquals(null, shadowOf(second.get()).peekNextStartedActivity())
        second.pause().stop().destroy()
    }

    @Test fun webActivityShowsTheTitleAndLoadsTheUrlWithTheSessionCookies() {
        loginAs(app, "20230001")
        // As MainActivity.openWeb puts them.
        val intent = Intent(app, WebActivity::class.java)
            .putExtra("extra_url", "https://xg.dlut.edu.cn/mobile/").putExtra("extra_title", "智慧学工")
            .putExtra("extra_desktop", false).putExtra("extra_weishao", false)
        // Built straight from the intent, so only WebActivity runs here, without
        // SmartXuegongActivity in front of it.
        val controller = Robolectric.buildActivity(WebActivity::class.java, intent).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        assertEquals("智慧学工", root.find(MaterialToolbar::class.java)!!.title)
        val web = root.find(WebView::class.java)!!
        // The page loads after setup, so the main looper is idled until the expected url is the
        // last one loaded.
        idleMainUntil { shadowOf(web).lastLoadedUrl == "https://xg.dlut.edu.cn/mobile/" }
        val cookies = CookieManager.getInstance()
        // whistlekey is expected on the app service host and CASTGC on the login host, each read
        // back as a cookie string.
        assertTrue(cookies.getCookie("https://service.m.dlut.edu.cn/").orEmpty().contains("whistlekey="))
        assertTrue(cookies.getCookie("https://sso.dlut.edu.cn/").orEmpty().contains("CASTGC="))
        controller.pause().stop().destroy()
    }

    /**
     * Depth-first search of the view tree that returns the first view that is an instance of type,
     * or null if there is none.
     */
    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        return null
    }
}
