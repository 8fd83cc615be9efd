/*
 * Opens the app's web activities with the extras their callers put and checks what each sets up.
 * For SportsWebActivity, that is its title, its cookies and the entry it moves to. For
 * WebActivity, it is the answers from its JavaScript bridge and its handling of intent links. For
 * PortraitCaptureActivity, it is a scanner with a torch button. Each test destroys its activity at
 * the end so timers or camera loops do not keep the main looper busy in later tests.
 */
package com.sellevex.idutmaterial

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.appbar.MaterialToolbar
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.sellevex.idutmaterial.data.WhistleAuth
import com.sellevex.idutmaterial.web.PortraitCaptureActivity
import com.sellevex.idutmaterial.web.SportsWebActivity
import com.sellevex.idutmaterial.web.WebActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The web pages open with the extras their callers put. */
@RunWith(stubs.CampusTestRunner::class)
class WebPagesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Depth-first search of the view tree that returns the first view that is an instance of type,
     * or null if there is none.
     */
    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        return null
    }

    @Test
    fun sportsWebOpensThePageWithTheSessionCookies() {
        // A real login through the stub stores whistlekey, which the cookie check below expects.
        assertTrue(runBlocking { WhistleAuth.login(app, "20230004", "ganjingzi4", "") } is WhistleAuth.LoginResult.Success)
        // As CampusRunActivity.openSportsWeb puts them.
        val intent = Intent(app, SportsWebActivity::class.java)
            .putExtra("extra_mode", "view")
            .putExtra("extra_path", "/mobile/#/physica")
            .putExtra("extra_title", "体质测评")
        val controller = Robolectric.buildActivity(SportsWebActivity::class.java, intent).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        assertEquals("体质测评", root.find(MaterialToolbar::class.java)!!.title)
        // The cookie is already in CookieManager right after setup, before the page has moved on.
        assertTrue(CookieManager.getInstance().getCookie("https://service.m.dlut.edu.cn/").contains("whistlekey="))
        val web = root.find(WebView::class.java)!!
        // The page then moves to the 体质测评 entry that SchoolAppRepository resolves from the
        // campus service stand-in (never to the platform itself: a WebView here loads nothing).
        idleMainUntil(10_000) { shadowOf(web).lastLoadedUrl == "https://tiyu.dlut.edu.cn/mobile/" }
        assertEquals("https://tiyu.dlut.edu.cn/mobile/", shadowOf(web).lastLoadedUrl)
        // Closed, so its page timers don't run on into later tests.
        controller.pause().stop().destroy()
    }

    @Test
    fun webActivityKeepsTheBridgeAndIntentLinksToCampusUse() {
        val intent = Intent(app, WebActivity::class.java)
            .putExtra("extra_url", "https://xg.dlut.edu.cn/mobile/").putExtra("extra_title", "智慧学工")
        val controller = Robolectric.buildActivity(WebActivity::class.java, intent).setup()
        val web = controller.get().window.decorView.find(WebView::class.java)!!
        // Waits for the first load before the bridge is used.
        idleMainUntil(10_000) { shadowOf(web).lastLoadedUrl != null }
        // The page's Whistle bridge reads the device id for the campus page, not for a site that
        // the view then moves to.
        val bridge = shadowOf(web).getJavascriptInterface("JSNativeProxy")
        val issue = bridge.javaClass.getMethod("issueCommand", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }
        // The same getDeviceId command is issued with the view on the campus url and then on an
        // outside url. Each answer is the callback name found in the last JavaScript the view
        // evaluated: success on the campus page, failure on the other.
        val answers = listOf("https://xg.dlut.edu.cn/mobile/", "https://www.example.com/").map { url ->
            web.loadUrl(url)
            issue.invoke(bridge, "1", "getDeviceId", "{}")
            // Idling runs the posted script evaluation, so lastEvaluatedJavascript holds the
            // answer before it is read.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Regex("__onCommand\\w+").find(shadowOf(web).lastEvaluatedJavascript)!!.value
        }
        assertEquals(listOf("__onCommandSuccessCallback", "__onCommandFailCallback"), answers)

        // An intent link reaches a browsable activity only.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the view does not load the link itself; the started intent must
        // carry CATEGORY_BROWSABLE.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertTrue(shadowOf(controller.get()).nextStartedActivity.hasCategory(Intent.CATEGORY_BROWSABLE))
        controller.pause().stop().destroy()
    }

    @Test
    fun portraitCaptureOpensTheScannerWithTorchButton() {
        val controller = Robolectric.buildActivity(PortraitCaptureActivity::class.java).setup()
        val activity = controller.get()
        // The scanner's view id comes from the barcode library's own resources.
        val scanner = activity.findViewById<View>(com.google.zxing.client.android.R.id.zxing_barcode_scanner)
        assertTrue(scanner is DecoratedBarcodeView)
        assertTrue(scanner!!.findViewsWithTextCompat("手电筒"))
        // Closing stops the scanner's camera and redraw loop, which would keep later tests' main
        // looper busy.
        controller.pause().stop().destroy()
    }

    /**
     * True when findViewsWithText finds at least one view in this subtree whose text contains the
     * given string.
     */
    private fun View.findViewsWithTextCompat(text: String): Boolean {
        val out = ArrayList<View>()
        findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT)
        return out.isNotEmpty()
    }
}
