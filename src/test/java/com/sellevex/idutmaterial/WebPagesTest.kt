package com.sellevex.idutmaterial

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.appbar.MaterialToolbar
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.sellevex.idutmaterial.data.WhistleAuth
import com.sellevex.idutmaterial.web.PortraitCaptureActivity
import com.sellevex.idutmaterial.web.SportsWebActivity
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

    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        return null
    }

    @Test
    fun sportsWebOpensThePageWithTheSessionCookies() {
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
        assertTrue(CookieManager.getInstance().getCookie("https://service.m.dlut.edu.cn/").contains("whistlekey="))
        val web = root.find(WebView::class.java)!!
        // The page then moves to the 体质测评 entry that SchoolAppRepository resolves from the
        // campus service stand-in (never to the platform itself: a WebView here loads nothing).
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(web).lastLoadedUrl != "https://tiyu.dlut.edu.cn/mobile/" && System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals("https://tiyu.dlut.edu.cn/mobile/", shadowOf(web).lastLoadedUrl)
        // Closed, so its page timers don't run on into later tests.
        controller.pause().stop().destroy()
    }

    @Test
    fun portraitCaptureOpensTheScannerWithTorchButton() {
        val controller = Robolectric.buildActivity(PortraitCaptureActivity::class.java).setup()
        val activity = controller.get()
        val scanner = activity.findViewById<View>(com.google.zxing.client.android.R.id.zxing_barcode_scanner)
        assertTrue(scanner is DecoratedBarcodeView)
        assertTrue(scanner!!.findViewsWithTextCompat("手电筒"))
        // Closing stops the scanner's camera and redraw loop, which would keep later tests' main
        // looper busy.
        controller.pause().stop().destroy()
    }

    private fun View.findViewsWithTextCompat(text: String): Boolean {
        val out = ArrayList<View>()
        findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT)
        return out.isNotEmpty()
    }
}
