package com.sellevex.idutmaterial

import androidx.activity.ComponentActivity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.sellevex.idutmaterial.data.WhistleAuth
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper through [ms] of its clock. */
internal fun idleMain(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs what is due on the main looper until [what] holds, for at most [ms] of real time, as other threads answer. */
internal fun idleMainUntil(ms: Long = 15_000, what: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    while (!what() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    assertTrue(what())
}

internal fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/** Lets [view] load, checks that it loads [url], and finishes the page as the renderer would. */
internal fun finishAcademicPage(view: WebView, url: String) {
    idleMain(300)
    assertEquals(url, shadowOf(view).lastLoadedUrl)
    shadowOf(view).webViewClient.onPageFinished(view, url)
}

/**
 * Stands in for the academic page's renderer: waits for the reader's WebView (after the session
 * check), checks that it loads [url], finishes the page and answers each poll with one of [payloads].
 */
internal fun AndroidComposeTestRule<*, out ComponentActivity>.answerAcademicPage(url: String, vararg payloads: String) {
    waitUntil(10_000) { findWebView(activity.window.decorView) != null }
    val view = findWebView(activity.window.decorView)!!
    finishAcademicPage(view, url)
    for (payload in payloads) {
        idleMain(1_000)
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(payload))
    }
}

/**
 * Logged in, so the forced refresh renews the session, while the page at [url] asks for login
 * before and after it (each read reloads the page twice first); waits for the login button.
 */
internal fun AndroidComposeTestRule<*, out ComponentActivity>.askForLoginBeforeAndAfterRenewal(url: String) {
    assertTrue(runBlocking { WhistleAuth.login(activity, "20230002", "lingshui88", "") } is WhistleAuth.LoginResult.Success)
    repeat(6) { answerAcademicPage(url, *Array(3) { """{"ready":false,"needLogin":true}""" }) }
    waitForTextOnLooper("去登录")
}

/**
 * Runs the main looper, half a second of its clock a step, until [text] shows: the session check
 * and the entry lookup finish on other threads, and the screens' own time-outs (30 s) can pass too.
 */
internal fun AndroidComposeTestRule<*, *>.waitForTextOnLooper(text: String) {
    val end = System.currentTimeMillis() + 30_000
    while (onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "no $text" }
        idleMain(500)
        Thread.sleep(20)
    }
}
