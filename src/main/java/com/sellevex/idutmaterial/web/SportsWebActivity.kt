/*
 * Opens the sports platform in a WebView, first by direct connection and, when that fails, stalls
 * or returns an error status, through the campus gateway (WebVPN mode), then harvests a token,
 * user id and API base for the app to reuse. onCreate builds the layout, injects the stored
 * session and calls loadDirect, while resolveOfficialApp may redirect the load once the school app
 * entry is known. onPageFinished routes each page to handleDirectPage or handleWebVpnPage, which
 * start captureOrWait polling once a platform URL appears. Credentials come from SESSION_SCRIPT
 * run in the page, from request headers seen in captureNetworkAuth and from cookies, are merged in
 * parseSession or fallbackSession, and are checked and stored by acceptSession. The flags
 * webVpnMode, targetRequested, targetLoaded and finished are shared by every callback, and
 * finished, set in onDestroy, stops all pending work.
 */
package com.sellevex.idutmaterial.web

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.Diagnosable
import com.sellevex.idutmaterial.data.LoginBus
import com.sellevex.idutmaterial.data.SchoolAppEntry
import com.sellevex.idutmaterial.data.SchoolAppRepository
import com.sellevex.idutmaterial.data.SportsPlatform
import com.sellevex.idutmaterial.data.SportsRepository
import com.sellevex.idutmaterial.data.SportsSessionStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class SportsWebActivity : ComponentActivity(), Diagnosable {
    /**
     * Builds the diagnostic text from the current and official URLs, the three load flags and the
     * visible status line; for the gateway ticket cookie it reports only the length, never the
     * value.
     */
    override fun diagBlock(): String = buildString {
        appendLine("${if (webVpnMode) "" else ""}")
        appendLine("${com.sellevex.idutmaterial.data.Diagnostics.safeUrl(webView.url)}}")
        appendLine("${com.sellevex.idutmaterial.data.Diagnostics.safeUrl(officialUrl)}  type=${officialType ?: ""}")
        val cookie = CookieManager.getInstance().getCookie("").orEmpty()
        // The ticket is the text after the first '=' of the first cookie entry whose trimmed name
        // starts with wengine_vpn_ticket; with no such cookie the next line prints 0.
        val ticket = cookie.split(';').firstOrNull { it.trim().startsWith("wengine_vpn_ticket=") }?.substringAfter('=')?.trim()
        appendLine("WebVPN ticket 长度：${ticket?.length ?: 0}")
        appendLine("targetLoaded=$targetLoaded targetRequested=$targetRequested authFailed=$webVpnAuthFailed")
        append("${statusText.text}")
    }
    /**
     * One harvested login, passed from parseSession or fallbackSession to acceptSession;
     * parseSession builds one only with a non-blank token and API base, while userId may still be
     * empty.
     */
    private data class SessionCapture(
        val token: String,
        val userId: String,
        val apiBase: String,
    )

    private lateinit var webView: WebView
    private lateinit var statusText: TextView
    /**
     * Default route, replaced by EXTRA_PATH; the part after '#' is the route that
     * reloadForRouteIfNeeded checks for.
     */
    private var path: String = "/mobile/#/physica"
    private var loginMode = false
    /**
     * Set only in onDestroy; every posted runnable and coroutine checks it so nothing drives the
     * destroyed WebView.
     */
    private var finished = false
    /**
     * True once a platform URL has finished loading; it stops the polling in scheduleTargetCheck
     * and the delayed target loads.
     */
    private var targetLoaded = false
    /**
     * True once the target URL was issued, so page handlers do not issue it again for every
     * intermediate page.
     */
    private var targetRequested = false
    /**
     * Counts SESSION_SCRIPT runs; captureOrWait stops at 60, which with 1.2 s between failed runs
     * is at least 72 s of waiting.
     */
    private var captureAttempts = 0
    /**
     * Caps route-correcting reloads in reloadForRouteIfNeeded at two per activity.
     */
    private var targetReloads = 0
    private var webVpnMode = false
    private var webVpnAuthAttempts = 0
    /**
     * One-shot guard: the first 401 or 403 in WebVPN mode clears the ticket and reopens the
     * gateway login, later ones only show a status until a platform page, a switch or a refresh
     * resets it.
     */
    private var webVpnAuthFailed = false
    @Volatile private var networkAuth: String? = null
    @Volatile private var networkApiBase: String? = null
    @Volatile private var networkUserId: String? = null
    /**
     * Pending watchdog runnable, kept so cancelDirectWatchdog can remove it from the WebView
     * queue.
     */
    private var directWatchdog: Runnable? = null
    /**
     * When set, officialUrl replaces the URL built from path in loadDirect and loadTarget, and
     * officialType is handed to SportsPlatform.officialUrl.
     */
    private var officialUrl: String? = null
    private var officialType: String? = null
    private var officialApp: SchoolAppEntry? = null
    private var lastStorageKeys: List<String> = emptyList()
    private var lastSessionKeys: List<String> = emptyList()
    private lateinit var toolbar: com.google.android.material.appbar.MaterialToolbar
    private lateinit var progressBar: ProgressBar
    /**
     * Consecutive polls in scheduleTargetCheck that found a fully loaded page that is neither a
     * login nor a platform page.
     */
    private var webVpnIdleChecks = 0
    /**
     * Generation counter for scheduleTargetCheck chains; each new chain increments it and any
     * older chain sees a mismatch and stops.
     */
    private var targetChecks = 0

    companion object {
        /**
         * Intent extras read in onCreate; only EXTRA_MODE equal to MODE_LOGIN makes the activity
         * finish with RESULT_OK after a session is stored.
         */
        const val EXTRA_PATH = "extra_path"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_MODE = "extra_mode"
        const val MODE_LOGIN = "login"
        const val MODE_VIEW = "view"
        /**
         * Ids of the two overflow menu items handled in onMenuItemClicked.
         */
        private const val MENU_REFRESH = 1
        private const val MENU_PLATFORM = 2

        // Reads token, user id and API base from the page's storage and cookies.
        private const val SESSION_SCRIPT = """
            (function() {
              function dump(store) {
                var out = {};
                try {
                  for (var i = 0; i < store.length; i++) {
                    var k = store.key(i);
                    out[k] = store.getItem(k);
                  }
                } catch (e) {}
                return out;
              }
              function merge(target, src) {
                for (var k in src) {
                  if (target[k] == null) target[k] = src[k];
                }
              }
              function norm(k) {
                return String(k || '').toLowerCase().replace(/[^a-z0-9]/g, '');
              }
              var local = {};
              var session = {};
              var frameLocal = {};
              try { local = dump(localStorage); } catch (e) {}
              try { session = dump(sessionStorage); } catch (e) {}
              try {
                for (var fi = 0; fi < window.frames.length; fi++) {
                  try {
                    var fl = dump(window.frames[fi].localStorage);
                    for (var fk in fl) {
                      if (frameLocal[fk] == null) frameLocal[fk] = fl[fk];
                    }
                  } catch (e2) {}
                }
              } catch (e3) {}
              var merged = {};
              merge(merged, frameLocal);
              merge(merged, session);
              merge(merged, local);

              function pickString(obj, names, minLength) {
                var best = '';
                for (var k in obj) {
                  var value = obj[k];
                  if (typeof value !== 'string') continue;
                  var nk = norm(k);
                  for (var i = 0; i < names.length; i++) {
                    if (nk === names[i] || nk.indexOf(names[i]) >= 0) {
                      var v = value.trim();
                      if (v.length >= minLength && v.toLowerCase() !== 'null' &&
                          v.toLowerCase() !== 'undefined') {
                        if (nk === names[i]) return v;
                        if (!best) best = v;
                      }
                    }
                  }
                }
                return best;
              }

              function scanObject(obj, names, minLength, depth) {
                if (!obj || depth > 3) return '';
                if (typeof obj === 'string') {
                  var text = obj.trim();
                  if ((text.indexOf('{') === 0) || (text.indexOf('[') === 0)) {
                    try { return scanObject(JSON.parse(text), names, minLength, depth + 1); } catch (e) {}
                  }
                  return '';
                }
                if (typeof obj !== 'object') return '';
                var direct = pickString(obj, names, minLength);
                if (direct) return direct;
                for (var k in obj) {
                  var v = obj[k];
                  if (typeof v === 'string' && (v.indexOf('{') === 0 || v.indexOf('[') === 0)) {
                    try {
                      var nested = scanObject(JSON.parse(v), names, minLength, depth + 1);
                      if (nested) return nested;
                    } catch (e) {}
                  } else if (v && typeof v === 'object') {
                    var nested2 = scanObject(v, names, minLength, depth + 1);
                    if (nested2) return nested2;
                  }
                }
                return '';
              }

              var tokenNames = [
                'tokenmobile', 'token', 'accesstoken', 'authorization',
                'authtoken', 'satoken', 'iscptoken', 'xtoken'
              ];
              var userNames = [
                'userid', 'userid', 'uid', 'studentnumber', 'studentid',
                'studentcode', 'useraccount'
              ];
              var native = {};
              try { native = window.__iscpAuth || {}; } catch (e4) {}
              var token = pickString(merged, tokenNames, 8);
              if (!token) token = scanObject(merged, tokenNames, 8, 0);
              if (!token) token = pickString(native, ['token', 'authorization', 'tokenmobile'], 8);
              var userId = pickString(merged, userNames, 1);
              if (!userId) userId = scanObject(merged, userNames, 1, 0);
              if (!userId) userId = pickString(native, ['userid', 'user_id', 'uid'], 1);

              function cookieValue(names) {
                var result = '';
                try {
                  var parts = (document.cookie || '').split(';');
                  for (var i = 0; i < parts.length; i++) {
                    var part = parts[i].trim();
                    var eq = part.indexOf('=');
                    if (eq < 0) continue;
                    var key = norm(part.substring(0, eq));
                    for (var j = 0; j < names.length; j++) {
                      if (key === names[j] || key.indexOf(names[j]) >= 0) {
                        var value = decodeURIComponent(part.substring(eq + 1));
                        if (value && value.length >= 1) result = value;
                      }
                    }
                  }
                } catch (e5) {}
                return result;
              }
              if (!token) token = cookieValue(tokenNames);
              if (!userId) userId = cookieValue(userNames);

              var path = '';
              try { path = location.pathname || ''; } catch (e6) {}
              var marker = path.indexOf('/mobilenew');
              var prefix = '/mobilenew/';
              if (marker >= 0) {
                prefix = path.substring(0, marker) + '/mobilenew/';
              } else {
                marker = path.indexOf('/mobile');
                if (marker >= 0) {
                  prefix = path.substring(0, marker) + '/mobile/';
                } else {
                  prefix = '/mobile/';
                }
              }
              var apiBase = '';
              try { apiBase = location.origin + prefix; } catch (e7) {}
              var localKeys = [];
              try { localKeys = Object.keys(local).slice(0, 40); } catch (e8) {}
              var sessionKeys = [];
              try { sessionKeys = Object.keys(session).slice(0, 40); } catch (e9) {}
              return JSON.stringify({
                token: token,
                userId: userId,
                apiBase: apiBase,
                localKeys: localKeys,
                sessionKeys: sessionKeys,
                hasNativeToken: !!(native && (native.token || native.authorization)),
                url: String(location.href || '')
              });
            })();
        """
    }

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any mode value other than MODE_LOGIN, including a missing extra, gives view mode.
        loginMode = intent.getStringExtra(EXTRA_MODE) == MODE_LOGIN
        path = intent.getStringExtra(EXTRA_PATH) ?: "/mobile/#/physica"
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // Status and navigation bars take the theme surface color, with dark bar icons unless the
        // system is in night mode.
        val surface = themeColor(com.google.android.material.R.attr.colorSurface)
        window.statusBarColor = surface
        window.navigationBarColor = surface
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        val darkMode = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        insetsController.isAppearanceLightStatusBars = !darkMode
        insetsController.isAppearanceLightNavigationBars = !darkMode
        // With decor fitting system windows the content stays clear of the bars, so the code
        // handles no insets itself.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, true)

        // The layout is built in code: toolbar, a 3 dp progress bar, a status line hidden until
        // showStatus sets text, then the WebView.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(surface)
        }
        toolbar = com.google.android.material.appbar.MaterialToolbar(this).apply {
            this.title = title
            setNavigationIcon(com.sellevex.idutmaterial.R.drawable.ic_arrow_back)
            navigationIcon?.setTint(themeColor(com.google.android.material.R.attr.colorOnSurface))
            navigationContentDescription = ""
            setNavigationOnClickListener { finish() }
            setOnMenuItemClickListener { onMenuItemClicked(it) }
        }
        // Both items go to the overflow menu only.
        toolbar.menu.add(0, MENU_REFRESH, 0, "")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        toolbar.menu.add(0, MENU_PLATFORM, 0, "")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            visibility = View.VISIBLE
        }
        statusText = TextView(this).apply {
            setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
            textSize = 13f
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            visibility = View.GONE
        }
        webView = WebView(this).apply {
            setBackgroundColor(surface)
        }
        root.addView(
            toolbar,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)),
        )
        root.addView(progressBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)))
        root.addView(statusText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 gives the WebView all height left after the other three views.
        root.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // Settings and clients must be in place before the first loadUrl in the coroutine below,
        // or the first page would load without them.
        configureWebView()
        setupBackHandling()
        // Order matters: the diagnostic log is bounded, the stored session is injected before the
        // first load so its cookies go out with it, and a cached app entry lets the first load use
        // the official URL before the network lookup ends.
        lifecycleScope.launch {
            // Wait at most 3 s for the preparation step, then continue either way.
            withTimeoutOrNull(3_000L) {
                if (!loginMode) com.sellevex.idutmaterial.data.Diagnostics.logPageOpened(this@SportsWebActivity, null)
            }
            // The activity may have been destroyed during the wait.
            if (finished) return@launch
            AuthManager.injectSession(this@SportsWebActivity)
            officialApp = SchoolAppRepository.cached(this@SportsWebActivity)?.also { app ->
                officialUrl = app.url
                officialType = app.type
            }
            // loadDirect starts loading at once, and resolveOfficialApp may replace that load if
            // the resolved entry differs.
            loadDirect()
            resolveOfficialApp()
        }
    }

    /**
     * Looks up the school app entry within 25 s and redirects the page if needed. A gateway URL
     * always forces WebVPN mode and a fresh loadTarget; otherwise a reload happens only when
     * nothing platform-side has loaded yet or the URL changed, in whichever mode is current.
     * Example: with no cached entry, changed is true, so the flags are reset and the page reloads.
     */
    private fun resolveOfficialApp() {
        lifecycleScope.launch {
            // Both a timeout and a null result end here, leaving the page that is already loading.
            val detected = withTimeoutOrNull(25_000L) { SchoolAppRepository.resolve(this@SportsWebActivity) } ?: return@launch
            if (finished) return@launch
            val changed = officialApp == null || officialUrl != detected.url
            officialApp = detected
            officialUrl = detected.url
            officialType = detected.type
            if (changed) {
                showStatus("正在打开体育平台…")
                targetLoaded = false
                targetRequested = false
            }
            if (SportsPlatform.isWebVpn(detected.url)) {
                webVpnMode = true
                targetRequested = false
                targetLoaded = false
                loadTarget()
            } else if (!targetLoaded || changed) {
                if (webVpnMode) loadTarget() else loadDirect()
            }
        }
    }

    /**
     * Cookies, third-party ones included, go to the shared CookieManager that cookieSession,
     * diagBlock and clearWebVpnTicket read. JavaScript and DOM storage let SESSION_SCRIPT read
     * local and session storage, mixed content lets http resources load inside https pages, and
     * the user agent is the default one, trimmed, with a fixed suffix appended after one space.
     */
    private fun configureWebView() {
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(webView, true)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(false)
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = WebSettings.getDefaultUserAgent(this@SportsWebActivity)
                .trim() + " weishao(3.3.12.75026)"
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Both branches return false, so every navigation stays inside this WebView.
                if (finished) return false
                return false
            }

            // Called for every request on a WebView worker thread. Each request first passes
            // through captureNetworkAuth; in WebVPN mode a request for mobile-server-config.js is
            // answered locally with webVpnConfigScript, and any other request returns null and
            // loads normally.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                captureNetworkAuth(request)
                val url = request.url.toString()
                return if (webVpnMode && url.startsWith("") && url.contains("mobile-server-config.js")) {
                    WebResourceResponse(
                        "application/javascript",
                        "UTF-8",
                        webVpnConfigScript().toByteArray().inputStream(),
                    )
                } else null
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // A URL carrying a CAS service-ticket parameter means the user has just logged in,
                // so the login is recorded before the page loads.
                if (url?.contains("ticket=ST-") == true) AuthManager.markLoggedIn(this@SportsWebActivity)
            }

            // Any finished page cancels the watchdog, which therefore only fires for loads that
            // never finish. Cookies are flushed so later reads and a process restart see them,
            // then about:blank and post-destroy pages are ignored and the page is routed by mode.
            override fun onPageFinished(view: WebView, url: String) {
                cancelDirectWatchdog()
                progressBar.visibility = View.GONE
                CookieManager.getInstance().flush()
                LoginBus.refresh(this@SportsWebActivity)
                if (finished || url == "about:blank") return
                if (webVpnMode) handleWebVpnPage(view, url) else handleDirectPage(view, url)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Failures of images, scripts and other sub-resources are ignored; only the main
                // page decides a fallback.
                if (!request.isForMainFrame) return
                // A direct failure moves to the gateway, while a gateway failure has no further
                // fallback and only shows a message.
                if (!webVpnMode) {
                    switchToWebVpn()
                } else {
                    showStatus("网页打不开，请检查网络后重试。")
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse,
            ) {
                if (!request.isForMainFrame) return
                when (response.statusCode) {
                    // An auth rejection on the direct path moves to the gateway; in WebVPN mode
                    // the first one clears the ticket cookie and reopens the gateway login after
                    // 300 ms.
                    401, 403 -> {
                        if (!webVpnMode) {
                            switchToWebVpn()
                        } else if (!webVpnAuthFailed) {
                            // WebVPN 票据失效时只重新登录一次，避免循环刷新。
                            webVpnAuthFailed = true
                            webVpnAuthAttempts = 0
                            clearWebVpnTicket()
                            showStatus("需要重新登录校园网关，正在跳转…")
                            webView.postDelayed({
                                if (!finished) webView.loadUrl("https://webvpn.dlut.edu.cn/login?cas_login=true")
                            }, 300)
                        } else {
                            showStatus("")
                        }
                    }
                    404 -> if (!webVpnMode) {
                        switchToWebVpn()
                    } else {
                        showStatus("体育平台暂时不可用，请稍后重试。")
                    }
                    else -> if (response.statusCode >= 500) {
                        if (!webVpnMode) {
                            switchToWebVpn()
                        } else {
                            showStatus("体育平台暂时不可用，请稍后重试。")
                        }
                    }
                }
            }

            // The older error callback is still delivered on older API levels; it switches only
            // when a direct load of the platform host fails.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                if (!finished && !webVpnMode && failingUrl?.startsWith("http://202.118.65.138:8081") == true) {
                    switchToWebVpn()
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // The bar mirrors page progress and hides at 100; showStatus may hide it earlier.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Replacement for the page's own server config script, keeping the serverConfig object shape
     * but passing every backend URL through SportsPlatform.wrap so the page's API calls go through
     * the gateway.
     */
    private fun webVpnConfigScript(): String {
        val base = SportsPlatform.wrap("http://202.118.65.138:8081/")
        val base2 = SportsPlatform.wrap("http://202.118.65.138:8081/serviceGui/")
        val image = SportsPlatform.wrap("http://202.118.65.138:8000/image")
        return """
            const serverConfig = {
              BASE_URL: "$base",
              BASE_URL2: "$base2",
              BASE_URL_FTP: "$image",
              BASE_URL_IMG: "$image",
              VER_CODE: true,
              MOCK: false,
              COLLEGE: "DLLG"
            };
        """.trimIndent()
    }

    /**
     * Builds the target from officialUrl or path, with the official type and login check applied
     * by SportsPlatform.officialUrl. If that already yields a gateway URL the page is loaded in
     * WebVPN mode without a watchdog; otherwise it loads directly with a 5 s watchdog. Both
     * branches reset the request flags and the capture counter first.
     */
    private fun loadDirect() {
        webVpnMode = false
        val target = officialUrl ?: SportsPlatform.directUrl(path)
        val finalTarget = SportsPlatform.officialUrl(target, officialType, AuthManager.verify(this))
        if (SportsPlatform.isWebVpn(finalTarget)) {
            webVpnMode = true
            targetRequested = true
            targetLoaded = false
            captureAttempts = 0
            showStatus("正在打开体育平台…")
            webView.loadUrl(finalTarget)
            return
        }
        webVpnMode = false
        targetRequested = true
        targetLoaded = false
        captureAttempts = 0
        showStatus("正在打开体育平台…")
        webView.loadUrl(finalTarget)
        armDirectWatchdog(5_000L, force = false)
    }

    /**
     * Replaces any pending watchdog. On firing in direct mode with no target loaded it switches to
     * the gateway when forced or when progress is below 25, else it re-arms once for 15 s in
     * forced mode. Example: progress 60 at 5 s waits 15 s more, then switches at 20 s whatever the
     * progress.
     */
    private fun armDirectWatchdog(delayMs: Long, force: Boolean) {
        cancelDirectWatchdog()
        val watchdog = Runnable {
            if (!finished && !webVpnMode && !targetLoaded) {
                if (force || webView.progress < 25) {
                    showStatus("")
                    switchToWebVpn()
                } else armDirectWatchdog(15_000L, force = true)
            }
        }
        directWatchdog = watchdog
        webView.postDelayed(watchdog, delayMs)
    }

    private fun cancelDirectWatchdog() {
        directWatchdog?.let(webView::removeCallbacks)
        directWatchdog = null
    }

    /**
     * In WebVPN mode there is nowhere further to go, so only a message is shown. Otherwise the
     * auth guards are reset now and, 400 ms later, the mode flags are set and the gateway login
     * page is loaded.
     */
    private fun switchToWebVpn() {
        cancelDirectWatchdog()
        if (webVpnMode) {
            showStatus("网页打不开，请检查网络后重试。")
            return
        }
        showStatus("校园网直连不可用，正在切换校园网关…")
        webVpnAuthAttempts = 0
        webVpnAuthFailed = false
        webView.postDelayed({
            if (finished) return@postDelayed
            webVpnMode = true
            targetRequested = false
            targetLoaded = false
            captureAttempts = 0
            webView.loadUrl("https://webvpn.dlut.edu.cn/login?cas_login=true")
        }, 400)
    }

    /**
     * Reloads the target in the current mode; in WebVPN mode a plain URL is wrapped through
     * SportsPlatform.wrap, and a watchdog is armed only for a direct, unwrapped load. It leaves
     * targetLoaded unchanged, so callers that need a fresh load reset it themselves.
     */
    private fun loadTarget() {
        if (finished) return
        targetRequested = true
        webVpnAuthAttempts = 0
        showStatus("正在打开体育平台…")
        val target = officialUrl ?: SportsPlatform.directUrl(path)
        val loadUrl = SportsPlatform.officialUrl(target, officialType, AuthManager.verify(this))
        val finalUrl = if (webVpnMode && !SportsPlatform.isWebVpn(loadUrl)) SportsPlatform.wrap(loadUrl) else loadUrl
        webView.loadUrl(finalUrl)
        if (!webVpnMode && !SportsPlatform.isWebVpn(finalUrl)) armDirectWatchdog(5_000L, force = false) else cancelDirectWatchdog()
    }

    /**
     * A login page waits for the user, whose next page comes back through onPageFinished. A
     * platform page starts credential capture. Any other page loads the target after 600 ms if it
     * was never requested, and is otherwise left alone.
     */
    private fun handleDirectPage(view: WebView, url: String) {
        if (isLoginPage(url)) {
            showStatus("请在页面完成统一身份认证登录")
            return
        }
        if (isPlatformPage(url)) {
            targetLoaded = true
            showStatus("")
            captureAttempts = 0
            captureOrWait()
        } else if (!targetRequested) {
            view.postDelayed({
                if (!finished && !targetLoaded) loadTarget()
            }, 600)
        }
    }

    /**
     * On the gateway a login page starts polling with a reset idle count, since the user may spend
     * any time there. A platform page marks the target loaded and re-arms the one-shot re-login.
     * Other pages either request the target after 1.2 s or, once it was requested, are polled
     * until the platform appears.
     */
    private fun handleWebVpnPage(view: WebView, url: String) {
        if (isLoginPage(url)) {
            showStatus("请先完成校园登录")
            webVpnIdleChecks = 0
            scheduleTargetCheck(view, url)
            return
        }
        if (!url.startsWith("")) {
            handleDirectPage(view, url)
            return
        }
        if (isPlatformPage(url)) {
            targetLoaded = true
            // Clearing the guard lets a later ticket expiry trigger one more automatic re-login.
            webVpnAuthFailed = false
            showStatus("")
            captureAttempts = 0
            captureOrWait()
        } else if (!targetRequested) {
            showStatus("")
            view.postDelayed({
                if (!finished && !targetLoaded) loadTarget()
            }, 1200)
        } else {
            scheduleTargetCheck(view, url)
        }
    }

    // A call from a finished page starts a new chain and ends the one before, so chains don't multiply.
    private fun scheduleTargetCheck(view: WebView, url: String, chain: Int = ++targetChecks) {
        // A chain started with the default argument bumps targetChecks, while the recursive calls
        // below pass their own chain number so they keep it.
        if (targetLoaded || finished) return
        // Poll every 1.5 s; reload the target only after 8 checks on a fully loaded, non-platform page.
        view.postDelayed({
            if (finished || targetLoaded || chain != targetChecks) return@postDelayed
            val current = webView.url ?: ""
            // A login page or a page still loading resets the idle count, so only a settled page
            // counts toward a reload. Example: a settled page that stays put reloads the target on
            // the eighth poll, about 12 s in.
            if (isLoginPage(current)) {
                webVpnIdleChecks = 0
                scheduleTargetCheck(view, current, chain)
                return@postDelayed
            }
            // A platform URL reached without a new onPageFinished, such as a fragment route
            // change, is accepted here and capture starts.
            if (current.startsWith("") && isPlatformPage(current)) {
                targetLoaded = true
                captureOrWait()
                return@postDelayed
            }
            if (webView.progress < 100) {
                webVpnIdleChecks = 0
                scheduleTargetCheck(view, current, chain)
                return@postDelayed
            }
            webVpnIdleChecks += 1
            if (webVpnIdleChecks >= 8) {
                webVpnIdleChecks = 0
                targetRequested = false
                loadTarget()
            } else {
                scheduleTargetCheck(view, current, chain)
            }
        }, 1_500)
    }

    /**
     * Overwrites the ticket cookie with an empty value and Max-Age=0 so it expires, and flushes,
     * so the next gateway request has no ticket and is sent to login.
     */
    private fun clearWebVpnTicket() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("", "wengine_vpn_ticket=; Path=/; Max-Age=0")
        cookies.flush()
    }

    private fun isPlatformPage(url: String): Boolean {
        val clean = url.substringBefore('?').substringBefore('#')
        return clean.contains("/mobilenew/") ||
            clean.endsWith("/mobilenew") ||
            clean.contains("/mobile/") ||
            clean.endsWith("/mobile")
    }

    /**
     * Plain substring matches on the whole URL, query and fragment included.
     */
    private fun isLoginPage(url: String): Boolean = url.contains("/cas/login") ||
        url.contains("") || url.contains("")

    /**
     * Polls the page for a session, one attempt per call. The counter is reset to 0 whenever a
     * platform page is reached or loadDirect runs, so a refresh or a new platform page starts a
     * fresh budget of 60 attempts.
     */
    private fun captureOrWait() {
        if (finished) return
        if (captureAttempts >= 60) {
            showStatus(if (loginMode) "登录没有完成，请点右上角刷新后重试。" else "登录后会自动进入体质测评，请稍等。")
            return
        }
        captureAttempts += 1
        // The script merges frame localStorage, then sessionStorage, then localStorage, the first
        // value seen for a key winning. Keys are lowercased to letters and digits; an exact key
        // match is returned at once, a substring match is kept as a fallback, JSON values are
        // searched three levels down, then window.__iscpAuth and document cookies are tried.
        // apiBase is the page origin plus the path up to /mobilenew/ or /mobile/, defaulting to
        // /mobile/. The result comes back as a JSON string.
        webView.evaluateJavascript(SESSION_SCRIPT) { raw ->
            if (finished) return@evaluateJavascript
            // The page result is preferred; fallbackSession is tried only when the script yields
            // no usable token and API base.
            val session = parseSession(raw) ?: fallbackSession()
            if (session == null) {
                showStatus(if (loginMode) "" else "登录后会自动进入体质测评")
                webView.postDelayed({ captureOrWait() }, 1_200)
            } else {
                acceptSession(session)
            }
        }
    }

    /**
     * Checks the capture with SportsRepository.verify. Only a result equal to false rejects it,
     * and a rejection retries capture after 1.2 s, using one attempt of the budget. Anything else
     * is saved, then login mode returns RESULT_OK and finishes, while view mode corrects the route
     * if needed.
     */
    private fun acceptSession(session: SessionCapture) {
        lifecycleScope.launch {
            val verified = SportsRepository.verify(
                this@SportsWebActivity,
                session.token,
                session.userId,
                session.apiBase,
            )
            if (finished) return@launch
            if (verified == false) {
                showStatus(if (loginMode) "" else "登录后会自动进入体质测评")
                webView.postDelayed({ captureOrWait() }, 1_200)
                return@launch
            }
            SportsSessionStore.save(this@SportsWebActivity, session.token, session.userId, session.apiBase)
            if (loginMode) {
                setResult(RESULT_OK)
                finish()
            } else {
                showStatus("已连接体育平台")
                reloadForRouteIfNeeded()
            }
        }
    }

    /**
     * Reads the token as a dot-separated JWT: an optional "Bearer " prefix is dropped, the second
     * part is Base64url-decoded and parsed as JSON, and findUserId searches it. Example: "Bearer
     * aaa.bbb.ccc" decodes "bbb". A token without a second part, or whose payload is not JSON,
     * gives null.
     */
    private fun userIdFromToken(token: String): String? {
        if (token.isBlank()) return null
        return try {
            val payload = token.removePrefix("Bearer ").trim().split('.').getOrNull(1) ?: return null
            val decoded = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            findUserId(JSONObject(decoded), 0)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the first non-blank value other than "null" among the listed keys in list order,
     * then searches the nested objects userInfo, user_info, data and user, down to depth 3.
     * Numbers come back as text: {"data":{"uid":42}} gives "42".
     */
    private fun findUserId(obj: JSONObject, depth: Int): String? {
        if (depth > 3) return null
        listOf(
            "userId", "userid", "user_id", "uid", "sub", "studentNumber",
            "student_number", "studentId", "student_id", "account", "username",
        ).forEach { key ->
            obj.optString(key).trim().takeIf { it.isNotBlank() && it != "null" }?.let { return it }
        }
        listOf("userInfo", "user_info", "data", "user").forEach { key ->
            obj.optJSONObject(key)?.let { nested -> findUserId(nested, depth + 1)?.let { return it } }
        }
        return null
    }

    /**
     * Only in view mode and at most twice: a /mobilenew URL is left as it is, and otherwise the
     * target is reloaded when the current URL lacks the route after '#' in path. Example: path
     * "/mobile/#/physica" with the page at "/mobile/#/home" reloads, and at "/mobile/#/physica" it
     * stops.
     */
    private fun reloadForRouteIfNeeded() {
        if (loginMode || targetReloads >= 2) return
        val current = webView.url.orEmpty()
        if (current.contains("/mobilenew")) return
        val marker = path.substringAfter("#", "").takeIf { it.isNotBlank() } ?: return
        if (current.contains("#$marker")) return
        targetReloads += 1
        loadTarget()
    }

    /**
     * The script's result arrives JSON-encoded, so the first value is a quoted string whose
     * content is the object; if the first value is not a string, raw itself is parsed. A "null"
     * result fails to parse as an object and yields null through the catch.
     */
    private fun parseSession(raw: String?): SessionCapture? {
        if (raw.isNullOrBlank()) return null
        return try {
            val parsed = org.json.JSONTokener(raw).nextValue()
            val json = if (parsed is String) parsed else raw
            val obj = JSONObject(json)
            lastStorageKeys = readKeys(obj.optJSONArray("localKeys"))
            lastSessionKeys = readKeys(obj.optJSONArray("sessionKeys"))
            // A token seen in request headers takes precedence over one read from page storage.
            val token = networkAuth?.trim().orEmpty().ifBlank { obj.optString("token").trim() }
            // User id order: page result, request traffic, the token's payload, then the stored
            // student number and user id.
            var userId = obj.optString("userId").trim()
            if (userId.isBlank()) userId = networkUserId?.trim().orEmpty()
            if (userId.isBlank()) userId = userIdFromToken(token).orEmpty()
            if (userId.isBlank()) userId = AuthManager.studentNumber(this).orEmpty()
            if (userId.isBlank()) userId = AuthManager.userId(this).orEmpty()
            // API base order: request traffic, the script's value, then one derived from the
            // current WebView URL.
            val apiBase = networkApiBase?.takeIf { it.isNotBlank() }
                ?: obj.optString("apiBase").trim().ifBlank { currentApiBase().orEmpty() }
            if (token.isBlank() || apiBase.isBlank()) null else SessionCapture(token, userId, apiBase)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Drops blank names and keeps at most 40.
     */
    private fun readKeys(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
            }
        }.take(40)
    }

    /**
     * A header token counts only with 8 or more characters; otherwise the cookie pair's token is
     * used, which needs both a token and a user-id cookie. With neither, or with no API base from
     * traffic or the current URL, no session is returned.
     */
    private fun fallbackSession(): SessionCapture? {
        val token = networkAuth?.trim()?.takeIf { it.length >= 8 }
            ?: cookieSession()?.first
            ?: return null
        val userId = networkUserId?.trim().orEmpty().ifBlank { cookieSession()?.second.orEmpty() }
            .ifBlank { userIdFromToken(token).orEmpty() }
            .ifBlank { AuthManager.studentNumber(this).orEmpty() }
            .ifBlank { AuthManager.userId(this).orEmpty() }
        return SessionCapture(token, userId, networkApiBase ?: currentApiBase() ?: return null)
    }

    /**
     * Reads the WebView cookies for the current URL. Later matching cookies overwrite earlier
     * ones, a value that fails to decode is skipped, and a pair is returned only when both token
     * and user id were found.
     */
    private fun cookieSession(): Pair<String, String>? {
        val current = webView.url ?: return null
        val cookies = CookieManager.getInstance().getCookie(current).orEmpty()
        var token = ""
        var userId = ""
        cookies.split(';').forEach { item ->
            val cookie = item.trim()
            val separator = cookie.indexOf('=')
            if (separator < 0) return@forEach
            val name = cookie.substring(0, separator).lowercase().replace(Regex(""), "")
            val value = runCatching { Uri.decode(cookie.substring(separator + 1)) }.getOrDefault("")
            if (value.isBlank()) return@forEach
            when (name) {
                "token", "authtoken", "authorization", "tokenmobile", "accesstoken", "satoken" -> token = value
                "uid", "userid", "studentnumber", "studentid", "studentcode" -> userId = value
            }
        }
        return if (token.isNotBlank() && userId.isNotBlank()) token to userId else null
    }

    private fun currentApiBase(): String? {
        val current = webView.url ?: return null
        return try {
            val uri = Uri.parse(current.substringBefore('#'))
            val path = uri.path ?: return null
            val mobileNewIndex = path.indexOf("/mobilenew")
            val mobileIndex = mobileNewIndex.takeIf { it >= 0 } ?: path.indexOf("/mobile")
            if (mobileIndex < 0) return null
            val marker = if (mobileNewIndex >= 0) "/mobilenew/" else "/mobile/"
            "${uri.scheme}://${uri.authority}${path.substring(0, mobileIndex)}$marker"
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Runs on the request thread for every request. Only requests under /mobile or /extExercise,
     * or carrying a tokenMobile header, are read.
     */
    private fun captureNetworkAuth(request: WebResourceRequest) {
        val url = request.url.toString()
        val clean = url.substringBefore('#')
        val headers = request.requestHeaders ?: return
        if (!clean.contains("/mobile") && !clean.contains("/extExercise") &&
            headers.keys.none { it.equals("tokenMobile", true) }
        ) return
        networkApiBase = when {
            clean.contains("/mobilenew") -> clean.substringBefore("/mobilenew") + "/mobilenew/"
            clean.contains("/extExercise") -> clean.substringBefore("/extExercise") + "/"
            clean.contains("/mobile") -> clean.substringBefore("/mobile") + "/mobile/"
            else -> networkApiBase
        }
        // A later matching header overwrites an earlier one, and a token found inside the Cookie
        // header overwrites one set from a header before it.
        headers.forEach { (name, value) ->
            if (value.isBlank()) return@forEach
            when (name.lowercase()) {
                "tokenmobile", "authorization", "token" -> networkAuth = value.trim()
                "cookie" -> {
                    cookieValue(value, listOf("tokenmobile", "token", "accesstoken"))
                        .takeIf(String::isNotBlank)?.let { networkAuth = it }
                    cookieValue(value, listOf("userid", "uid", "studentid"))
                        .takeIf(String::isNotBlank)?.let { networkUserId = it }
                }
            }
        }
        // userid is read after userId, so when a URL carries both the lowercase one wins.
        Uri.parse(url).getQueryParameter("userId")?.takeIf { it.isNotBlank() }?.let { networkUserId = it }
        Uri.parse(url).getQueryParameter("userid")?.takeIf { it.isNotBlank() }?.let { networkUserId = it }
    }

    /**
     * Returns the decoded value of the first cookie, in cookie order, whose name is in names; a
     * name missing from every cookie, or a value that fails to decode, gives "".
     */
    private fun cookieValue(cookie: String, names: List<String>): String {
        cookie.split(';').forEach { raw ->
            val item = raw.trim()
            val separator = item.indexOf('=')
            if (separator < 0) return@forEach
            val name = item.substring(0, separator).lowercase().replace(Regex(""), "")
            if (name in names) {
                return runCatching { Uri.decode(item.substring(separator + 1)) }.getOrDefault("")
            }
        }
        return ""
    }


    /**
     * Refresh in WebVPN mode clears the re-login guard and reloads the target if it was ever
     * requested, else the gateway login; in direct mode it restarts loadDirect, which also resets
     * the capture budget. The platform item reloads the target in the current mode.
     */
    private fun onMenuItemClicked(item: MenuItem): Boolean = when (item.itemId) {
        MENU_REFRESH -> {
            if (webVpnMode) {
                webVpnAuthAttempts = 0
                webVpnAuthFailed = false
                if (targetRequested) loadTarget() else webView.loadUrl("https://webvpn.dlut.edu.cn/login?cas_login=true")
            } else {
                loadDirect()
            }
            true
        }
        MENU_PLATFORM -> {
            loadTarget()
            true
        }
        else -> false
    }

    /**
     * Logs only when the text changes, so repeated polls do not flood the log. Blank text hides
     * the line, and the progress bar is hidden either way until the next progress callback shows
     * it again.
     */
    private fun showStatus(message: String) {
        if (statusText.text != message) com.sellevex.idutmaterial.data.Diagnostics.log(this, "$message")
        statusText.text = message
        statusText.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        progressBar.visibility = View.GONE
    }

    /**
     * Back walks WebView history first; with no history the callback disables itself and
     * re-dispatches, so the default handler finishes the activity.
     */
    private fun setupBackHandling() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            },
        )
    }

    override fun onPause() {
        super.onPause()
        // Flushing here keeps the session cookies on disk if the process is killed while in the
        // background.
        CookieManager.getInstance().flush()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        LoginBus.refresh(this)
    }

    override fun onDestroy() {
        // Set before anything else so queued runnables and coroutine resumptions bail out;
        // exceptions from stopping or destroying the WebView are swallowed so super.onDestroy
        // still runs.
        finished = true
        cancelDirectWatchdog()
        try {
            webView.stopLoading()
            webView.destroy()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Truncates toward zero: 56 dp at density 2.75 gives 154 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Falls back to opaque white when the theme lacks the attribute; the TypedArray is recycled
     * before returning.
     */
    private fun themeColor(attr: Int): Int {
        val typed = obtainStyledAttributes(intArrayOf(attr))
        val color = typed.getColor(0, 0xFFFFFFFF.toInt())
        typed.recycle()
        return color
    }

}
