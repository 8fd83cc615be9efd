/*
 * Launches NetworkActivity through ActivityScenario against NetworkPortal's per-account data and
 * reads the usage, balance and online time it shows. NetworkPortal is static, so the account's
 * used bytes are captured when the class is built and restored after each test, together with its
 * online flag. When the portal request fails, the activity loads a hidden WebView fallback.
 * webView finds that view in the activity's view tree, and failPage reports a main-frame DNS error
 * to its client to make the page fail.
 */
package com.sellevex.idutmaterial

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.NetworkPortal

/** Job 16: NetworkActivity shows the portal's usage for the online session, with its cache and web fallback. */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NetworkActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Read once per test instance, so restore puts back the value from before any change this test
     * made.
     */
    private val used = NetworkPortal.usedBytes("20230001")

    @Before fun onCampusWifi() = joinCampusWifi()

    @After fun restore() {
        NetworkPortal.setOnline("20230001", true)
        NetworkPortal.setUsedBytes("20230001", used)
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun showsUsageBalanceAndOnlineTimeAndRefreshReloads() {
        ActivityScenario.launch(NetworkActivity::class.java)
        waitFor("30.00 GB")
        compose.onNodeWithText("剩余 120.00 GB").assertExists()
        compose.onNodeWithText("¥25.60").assertExists()
        compose.onNodeWithText("5小时", substring = true).assertExists()

        // 30.00 GB plus 5 × 1024³ = 5,368,709,120 bytes shows as 35.00 GB, so a GB on screen is
        // 1024³ bytes.
        NetworkPortal.setUsedBytes("20230001", used + 5L * 1024 * 1024 * 1024)
        compose.onNodeWithContentDescription("刷新").performClick()
        waitFor("35.00 GB")
    }

    @Test fun failedRequestShowsCacheWhileWebFallbackRunsElseTheFailure() {
        // Offline and with nothing cached, the request fails and only the web fallback is left.
        NetworkPortal.setOnline("20230001", false)
        val first = ActivityScenario.launch(NetworkActivity::class.java)
        // No cache: the web fallback's page fails, and its message is shown.
        failPage(webView(first))
        waitFor("网页加载失败")
        // Closed so the second scenario's composition is the only one the rule can find.
        first.close()

        NetworkPortal.setOnline("20230001", true)
        val second = ActivityScenario.launch(NetworkActivity::class.java)
        // This successful load writes the cache that the failed refresh relies on below.
        waitFor("30.00 GB")
        NetworkPortal.setOnline("20230001", false)
        compose.onNodeWithContentDescription("刷新").performClick()
        val page = webView(second)
        // While the fallback page is pending, the cached figure stays on screen with its last-sync
        // note.
        compose.onNodeWithText("30.00 GB").assertExists()
        compose.onNodeWithText("上次同步", substring = true).assertExists()
        failPage(page)
        compose.waitForIdle()
        // After the fallback fails too, the cached figure is still shown rather than the failure
        // message.
        compose.onNodeWithText("30.00 GB").assertExists()
    }

    /** The fallback's hidden WebView, once the failed request has started it, on its page. */
    private fun webView(scenario: ActivityScenario<NetworkActivity>): WebView {
        var view: WebView? = null
        // onActivity runs on the main thread, and the search repeats until the fallback has
        // created its WebView.
        compose.waitUntil(15_000) { scenario.onActivity { view = findWebView(it.window.decorView) }; view != null }
        // The loaded address must carry the help page percent-encoded as a parameter.
        assertTrue(shadowOf(view).lastLoadedUrl.contains("lightapp.m.dlut.edu.cn%2fcheck%2fnethelp"))
        return view!!
    }

    private fun failPage(view: WebView) = shadowOf(view).webViewClient.onReceivedError(
        view,
        object : WebResourceRequest {
            // Reports the error for the very address the view loaded.
            override fun getUrl(): Uri = Uri.parse(shadowOf(view).lastLoadedUrl)
            // Reported as the main frame, so the client treats it as the page failing.
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
        object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        },
    )
}
