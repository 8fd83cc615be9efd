/*
 * Reads a card balance by loading an authorization page in an off-screen WebView, after calling
 * AuthManager.injectSession, and then repeatedly running a script that searches the page text for
 * a balance figure. Each finished page load starts a poll chain 800 ms later, which retries every
 * 700 ms. All chains share one attempt counter. The first numeric result goes to onBalance. A
 * main-frame load error, or running out of attempts, goes to onError. The `finished` flag lets at
 * most one callback fire, and every exit path destroys the WebView, while cancel() stops without
 * any callback.
 */
package com.sellevex.idutmaterial.web

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.sellevex.idutmaterial.data.AuthManager

/**
 * 通过隐藏 WebView 加载一卡通页面，在页面上下文中读取当前余额。
 */
class CardBalanceWebReader(
    private val activity: Activity,
    private val onBalance: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    companion object {
        /**
         * With INTERVAL_MS this gives about 17 s of polling after the first 800 ms delay: the 25th
         * poll call reports a timeout.
         */
        private const val MAX_ATTEMPTS = 24
        private const val INTERVAL_MS = 700L
        /**
         * Joins the body text of the page and each readable frame, skipping frames that throw. It
         * takes the first number after the label and strips commas, so "余额：¥1,234.50" yields
         * "1234.50". It returns '' on no match or error.
         */
        private const val SCRIPT = """(function() {
  try {
    var text = document.body ? document.body.innerText : '';
    for (var i = 0; i < window.frames.length; i++) {
      try { text += '\n' + window.frames[i].document.body.innerText; } catch (e) {}
    }
    var m = text.match(/余额\s*(?:（元）)?\s*[：:]?\s*(?:[¥￥]\s*)?([0-9,]+(?:\.[0-9]{1,2})?)/);
    return m ? m[1].replace(/,/g, '') : '';
  } catch (e) {
    return '';
  }
})();"""
    }

    /**
     * Null before start and after destroy; poll compares against it so callbacks from a torn-down
     * view do nothing.
     */
    private var webView: WebView? = null
    private var attempts = 0
    /**
     * Set once by finish, fail or cancel, and never cleared, so start, poll and the callbacks all
     * become no-ops afterwards.
     */
    private var finished = false

    /**
     * Creates and attaches a WebView, so it must run on the UI thread.
     */
    fun start() {
        if (finished) return
        val wv = WebView(activity)
        webView = wv

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(wv, true)

        AuthManager.injectSession(activity)

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = "${WebSettings.getDefaultUserAgent(activity)} weishao(3.3.12.75026)"
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.alpha = 0.01f
        wv.isClickable = false
        wv.isFocusable = false
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Each page load, such as one after a redirect, starts another poll chain.
                if (!finished) view.postDelayed({ poll(view) }, 800)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Failed subresources are ignored; only a main-frame failure ends the read.
                if (request.isForMainFrame) {
                    fail("网页加载失败：${error.description}")
                }
            }
        }

        // 放在屏幕外，不影响界面
        val density = activity.resources.displayMetrics.density
        // Lays out a 360×640 dp phone-sized page; the negative margin and translation keep it
        // attached but off-screen.
        val width = (360 * density).toInt()
        val height = (640 * density).toInt()
        val params = FrameLayout.LayoutParams(width, height).apply {
            gravity = Gravity.START or Gravity.TOP
            leftMargin = -width
        }
        activity.addContentView(wv, params)
        wv.translationX = -10_000f
        wv.loadUrl("https://api.m.dlut.edu.cn/oauth/authorize?client_id=CLIENT_ID_PLACEHOLDER&redirect_uri=https%3A%2F%2Fcard.m.dlut.edu.cn%2Fhomerj%2FopenRjOAuthPage&response_type=code&scope=base_api&state=weishao")
    }

    private fun poll(wv: WebView) {
        if (finished || wv !== webView) return
        // The check comes before the increment, so exactly MAX_ATTEMPTS scripts run.
        if (attempts >= MAX_ATTEMPTS) {
            fail("网页余额同步超时")
            return
        }
        attempts++
        wv.evaluateJavascript(SCRIPT) { raw ->
            if (finished) return@evaluateJavascript
            // The result is JSON-encoded, so "\"1234.50\"" becomes 1234.50 and an empty result
            // becomes "".
            val balance = raw?.trim()?.trim('"')?.trim().orEmpty()
            // Accepts an optional minus sign and up to two decimals; anything else, including "",
            // schedules another poll.
            if (balance.matches(Regex("""-?\d+(\.\d{1,2})?"""))) {
                finish(balance)
            } else {
                wv.postDelayed({ poll(wv) }, INTERVAL_MS)
            }
        }
    }

    private fun finish(balance: String) {
        if (finished) return
        // Set before the callback, so nothing later can report a second result.
        finished = true
        onBalance(balance)
        destroy()
    }

    private fun fail(message: String) {
        if (finished) return
        finished = true
        onError(message)
        destroy()
    }

    fun cancel() {
        // Invokes no callback; calling it again, or after a result, only repeats destroy on a null
        // field.
        finished = true
        destroy()
    }

    private fun destroy() {
        // Stops loading, blanks the page, detaches the view and destroys it.
        webView?.let { wv ->
            wv.stopLoading()
            wv.loadUrl("about:blank")
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.destroy()
        }
        // Clearing the field makes any pending poll fail its identity check.
        webView = null
    }
}
