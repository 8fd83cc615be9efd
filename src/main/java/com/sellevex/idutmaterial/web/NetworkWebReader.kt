/*
 * Reads the current data usage and fee balance by loading a web page in a nearly invisible,
 * off-screen WebView that shares the app's cookies. start() builds the view, attaches it and loads
 * the page. Each finished page schedules poll(), which runs SCRIPT and passes the returned JSON
 * through parse() and buildStatus(). A non-null status ends the run via finish(); otherwise poll
 * reschedules itself until MAX_ATTEMPTS is reached, and then fail() reports a timeout. The
 * finished flag is checked by every callback, so onResult or onFailure fires at most once, and
 * destroy() then detaches and releases the WebView.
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
import com.sellevex.idutmaterial.data.NetworkRepository
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 网络详单的网页数据读取器。
 *
 * 把当前登录态注入隐藏 WebView，加载轻应用页面后反复从 DOM 里读出已用流量、剩余流量
 * 与网费余额，读到即回调 onResult，加载失败或超时回调 onFailure。
 */
class NetworkWebReader(
    private val activity: Activity,
    private val onResult: (NetworkRepository.Status) -> Unit,
    private val onFailure: (String) -> Unit
) {
    companion object {
        /**
         * attempts is never reset, so every poll chain shares one budget, including chains started
         * by redirects that each trigger onPageFinished; a single chain lasts about 65 × 0.9 s ≈
         * 58.5 s after its first 1 s delay.
         */
        private const val MAX_ATTEMPTS = 65
        private const val INTERVAL_MS = 900L

        // 只读到剩余流量时按 150 GiB 总量反推已用流量；已用流量超过它的 10 倍视为无效。
        private const val BASELINE_BYTES = 161_061_273_600L

        // 从页面（含各 frame）的 innerText 里按标签抓已用流量、剩余流量和网费余额，
        // 以 JSON 字符串返回；出错时返回空串。
        private val SCRIPT = """
(function() {
  try {
    var text = document.body ? document.body.innerText : '';
    for (var i = 0; i < window.frames.length; i++) {
      try { text += '\n' + window.frames[i].document.body.innerText; } catch (e) {}
    }
    text = text.replace(/\u00a0/g, ' ');
    function grab(re) {
      var m = text.match(re);
      return m ? m[1] : '';
    }
    var number = '[0-9]+(?:,[0-9]{3})*(?:\\.[0-9]+)?';
    // 按标签从具体到宽泛依次试。正则的 | 是按文本位置取最左匹配，
    // 页面上如果先出现“上月已用流量”，旧的写法会直接把上月那条当成已用流量。
    function grab(labels, withUnit) {
      for (var i = 0; i < labels.length; i++) {
        var tail = withUnit
          ? '[^0-9]*(' + number + ')\\s*(TB|GB|G|MB|M|KB|K)'
          : '[^0-9]*[¥￥]?\\s*(' + number + ')';
        var m = text.match(new RegExp(labels[i] + tail, 'i'));
        if (m) return m;
      }
      return null;
    }
    var genericUsed = '(?<!上月)(?<!上周)(?<!昨日)(?:已用流量|已使用流量|使用流量|已用)';
    var usedMatch = grab(['本月已用流量', '本月已用', '本月流量', '套餐内已用', genericUsed], true);
    var remainingMatch = grab(['本月剩余流量', '本月剩余', '套餐剩余', '(?<!上月)(?<!上周)剩余流量', '(?<!上月)(?<!上周)可用流量', '(?<!上月)(?<!上周)剩余'], true);
    var feeMatch = grab(['网费余额', '剩余网费', '账户余额', '余额'], false);
    function val(m, idx) { return m ? m[idx] : ''; }
    var used = val(usedMatch, 1).replace(/,/g, '');
    var usedUnit = val(usedMatch, 2);
    var remaining = val(remainingMatch, 1).replace(/,/g, '');
    var remainingUnit = val(remainingMatch, 2);
    var fee = val(feeMatch, 1).replace(/,/g, '');
    return JSON.stringify({
      used: used.replace(/,/g, ''),
      usedUnit: usedUnit,
      remaining: remaining.replace(/,/g, ''),
      remainingUnit: remainingUnit,
      fee: fee.replace(/,/g, '')
    });
  } catch (e) {
    return '';
  }
})();
""".trimIndent()
    }

    /**
     * poll() compares its view against this field, so callbacks still posted for a destroyed view
     * see null or a different view and stop.
     */
    private var webView: WebView? = null
    private var attempts = 0
    /**
     * Set by finish, fail or cancel, and never cleared afterwards; every callback checks it first
     * and drops anything that arrives after completion.
     */
    private var finished = false

    /**
     * Must run on the main thread because it creates a WebView and adds it to the activity's
     * content view.
     */
    fun start() {
        if (finished) return
        val view = WebView(activity)
        webView = view

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(view, true)
        // Called before loadUrl, so whatever it sets up is already in place for the first request.
        AuthManager.injectSession(activity)

        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = WebSettings.getDefaultUserAgent(activity) + " weishao(3.3.12.75026)"
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        view.setBackgroundColor(Color.TRANSPARENT)
        // A near-zero alpha hides the view while it stays VISIBLE and keeps its place in the
        // layout.
        view.alpha = 0.01f
        view.isClickable = false
        view.isFocusable = false

        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(wv: WebView, url: String?) {
                // Each finished load, including intermediate redirects, starts its own poll chain
                // one second later.
                if (!finished) wv.postDelayed({ poll(wv) }, 1000)
            }

            override fun onReceivedError(wv: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame errors end the run; failed subresources such as images are
                // ignored.
                if (request.isForMainFrame) fail("网页加载失败")
            }
        }

        // 放到屏幕外，不打扰界面
        val width = (activity.resources.displayMetrics.density * 360).toInt()
        // Gives a 360×640 dp viewport in pixels, e.g. 1080×1920 at density 3.
        val height = (activity.resources.displayMetrics.density * 640).toInt()
        val params = FrameLayout.LayoutParams(width, height)
        params.gravity = Gravity.START or Gravity.TOP
        // The negative margin equal to the width, plus the large translation below, keeps the view
        // off screen while it still has a real size.
        params.leftMargin = -width
        activity.addContentView(view, params)
        view.translationX = -10000f
        view.loadUrl(
            "https://api.m.dlut.edu.cn/oauth/authorize" +
                "?client_id=YOUR_CLIENT_ID" +
                "&redirect_uri=https%3a%2f%2flightapp.m.dlut.edu.cn%2fcheck%2fnethelp" +
                "&response_type=code&scope=base_api&state=dlut"
        )
    }

    private fun poll(view: WebView) {
        // Chains still posted after finish, cancel, or a view replacement exit here without
        // counting an attempt.
        if (finished || view != webView) return
        if (attempts >= MAX_ATTEMPTS) {
            fail("网页数据读取超时")
            return
        }
        attempts++
        view.evaluateJavascript(SCRIPT) { raw ->
            if (finished) return@evaluateJavascript
            // Any parse failure or missing field only costs one attempt, so a page that is still
            // rendering is simply retried.
            val payload = parse(raw)
            val status = payload?.let { buildStatus(it) }
            if (status != null) {
                finish(status)
            } else {
                view.postDelayed({ poll(view) }, INTERVAL_MS)
            }
        }
    }

    private fun parse(raw: String?): JSONObject? {
        // evaluateJavascript yields the literal null when the script produces no value.
        if (raw.isNullOrBlank() || raw == "null") return null
        return runCatching {
            // The script returns a string, so the callback receives a JSON string literal:
            // JSONTokener unwraps it into a String, which is then parsed again as an object. The
            // error branch's empty return makes JSONObject throw, and runCatching turns that into
            // null.
            when (val value = JSONTokener(raw).nextValue()) {
                is JSONObject -> value
                is String -> JSONObject(value)
                else -> null
            }
        }.getOrNull()
    }

    private fun buildStatus(payload: JSONObject): NetworkRepository.Status? {
        val used = number(payload.optString("used"))?.let { bytes(it, payload.optString("usedUnit")) }
        val remaining = number(payload.optString("remaining"))?.let {
            bytes(it, payload.optString("remainingUnit"))
        }
        // Uses the measured value first and otherwise derives it from the remaining value, e.g.
        // remaining 50 GB gives 150 − 50 = 100 GiB used; it clamps to 0 when the remaining value
        // exceeds the baseline, and returns null when neither value was found.
        val usedBytes = used ?: remaining?.let { (BASELINE_BYTES - it).coerceAtLeast(0L) } ?: return null
        // Anything above ten times the baseline (1.5 TiB) is treated as a misread and retried.
        if (usedBytes < 0L || usedBytes > BASELINE_BYTES * 10L) return null
        val fee = number(payload.optString("fee"))
        // A missing fee is accepted; a fee outside 0..100000 rejects the whole reading.
        if (fee != null && (fee < 0 || fee > 100_000.0)) return null
        // The fee is stored as an integer scaled by 10000, e.g. 12.34 becomes 123400.
        return NetworkRepository.Status(
            usedBytes,
            fee?.let { (it * 10_000).roundToInt() },
            null,
            null,
            System.currentTimeMillis(),
            "web"
        )
    }

    private fun number(value: String): Double? =
        value.replace(",", "").trim().toDoubleOrNull()

    private fun bytes(value: Double, unit: String): Long {
        // Units are binary, e.g. 1.5 GB = 1.5 × 1024³ = 1610612736 bytes; an unknown or empty unit
        // counts as bytes, and toLong drops any fraction.
        val multiplier = when (unit.uppercase(Locale.ROOT)) {
            "TB" -> 1024.0 * 1024.0 * 1024.0 * 1024.0
            "GB", "G" -> 1024.0 * 1024.0 * 1024.0
            "MB", "M" -> 1024.0 * 1024.0
            "KB", "K" -> 1024.0
            else -> 1.0
        }
        return (value * multiplier).toLong()
    }

    private fun finish(status: NetworkRepository.Status) {
        if (finished) return
        finished = true
        onResult(status)
        // The callback runs before the view is torn down.
        destroy()
    }

    private fun fail(message: String) {
        if (finished) return
        finished = true
        onFailure(message)
        destroy()
    }

    /**
     * Ends the run without calling onResult or onFailure; a later start() does nothing because
     * finished stays true.
     */
    fun cancel() {
        finished = true
        destroy()
    }

    private fun destroy() {
        val view = webView
        if (view != null) {
            view.stopLoading()
            // Loads a blank page, detaches the view and destroys it; clearing webView afterwards
            // makes pending polls exit.
            view.loadUrl("about:blank")
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        webView = null
    }
}
