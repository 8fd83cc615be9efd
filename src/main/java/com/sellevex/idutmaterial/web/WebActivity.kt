/*
 * Hosts one web page inside the app in a WebView that keeps the app's session cookies. The page
 * answers JavaScript commands from the page through a Whistle bridge, and hands some links to
 * other apps. onCreate builds the views and waits at most 3 seconds for the session refresh. It
 * then injects the session and calls configureWebView, which installs the clients, the download
 * listener and the bridge before loading the start URL. The page calls issueCommand on the bridge,
 * and results go back through dispatchWhistleCallback, which evaluates Whistle.* functions on the
 * view's thread. Scan and file-pick results arrive later through activity-result launchers, so
 * their callback state is held in fields between launch and result. Pages opened with window.open
 * get their own WebView in a Dialog tracked by popupDialog.
 */
package com.sellevex.idutmaterial.web

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.sellevex.idutmaterial.R
import com.sellevex.idutmaterial.VirtualCardActivity
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.Diagnosable
import com.sellevex.idutmaterial.data.Diagnostics
import com.sellevex.idutmaterial.data.LoginBus
import com.sellevex.idutmaterial.data.SessionRefresher
import com.sellevex.idutmaterial.data.WhistleHttp

import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * 内嵌网页：用内置 WebView 加载传入地址，保持 Cookie，
 * 并提供 Whistle JS 桥、扫码、文件选择、下载和外跳。
 */
class WebActivity : ComponentActivity(), Diagnosable {
    /**
     * These views are created in onCreate and used by the clients, the menu and the lifecycle
     * callbacks, so nothing may touch them before onCreate has built them.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var toolbar: MaterialToolbar

    /**
     * Holds the WebView's file-chooser callback from launch until the picker returns; null means
     * no chooser is open.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The field is cleared before the value is delivered, so a new chooser opened from inside the
     * callback starts from null. parseResult gives null on cancel, which tells the page that
     * nothing was picked.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = fileCallback
        // Clearing first keeps a second delivery from reaching a callback the WebView has already
        // consumed.
        fileCallback = null
        callback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
    }
    /**
     * The command id and the view that asked for the scan are kept until scanLauncher returns, so
     * the reply reaches the right page even when a popup asked for it.
     */
    private var pendingScanCommandId: String? = null
    private var pendingScanWebView: WebView? = null
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val commandId = pendingScanCommandId
        val callbackTarget = pendingScanWebView
        // Pending state is cleared before any check, so a result that comes back with no command
        // stored is dropped without leaving stale state behind.
        pendingScanCommandId = null
        pendingScanWebView = null
        if (commandId.isNullOrBlank() || callbackTarget == null) {
            return@registerForActivityResult
        }
        val contents = result.contents
        // A blank result counts as a cancel and goes to the page's cancel callback, not the fail
        // callback.
        if (contents.isNullOrBlank()) {
            dispatchWhistleCallback(
                callbackTarget,
                commandId,
                "__onCommandCancelCallback",
                JSONObject().put("errMsg", "scanQRCode:cancel").toString(),
            )
            return@registerForActivityResult
        }
        // The replacements run in order, so backslashes inserted for control characters are
        // rewritten by the last step. For example, "a\nb" becomes "a%5cnb", and URL-encoding then
        // turns it into "a%255cnb".
        val escaped = contents
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
            .replace("\\", "%5c")
        // resultStr holds the URL-encoded text, so the page must decode it. The same JSON goes
        // both to the command's success callback and to __onScanCallback.
        val resultJson = JSONObject()
            .put("resultStr", URLEncoder.encode(escaped, "UTF-8"))
            .put("type", "raw")
            .put("scanType", "qrCode")
            .put("errMsg", "scanQRCode:ok")
            .toString()
        // Runs on the main thread inside the result callback, so the toast can be shown directly.
        notifyScanSucceeded()
        dispatchWhistleCallback(callbackTarget, commandId, "__onCommandSuccessCallback", resultJson)
        // Some pages listen only for __onScanCallback, not the per-command callback. The JSON is
        // quoted into a JS string literal, so the page gets it as text and must parse it.
        callbackTarget.post {
            callbackTarget.evaluateJavascript(
                "if(window.Whistle&&Whistle.__onScanCallback){Whistle.__onScanCallback(${JSONObject.quote(resultJson)});}",
                null,
            )
        }
    }
    // 弹出新窗口用的 Dialog，关闭即销毁
    private var popupDialog: Dialog? = null
    /**
     * desktopMode can flip through the menu, weishaoMode is fixed by the intent, and fitToScreen
     * starts as the opposite of desktopMode. landscape only tracks the rotate menu item.
     */
    private var desktopMode = false
    private var weishaoMode = false
    private var fitToScreen = true
    private var landscape = false
    // 诊断：页面开始加载的次数 / 最后一次错误 / 最后一次外跳（诊断块里用）
    private var diagLoads = 0
    /**
     * These three diagnostic values are read only by diagBlock. The error and external-link
     * strings keep their placeholder until a main-frame error or an external open overwrites them.
     */
    private var diagLastError = "无"
    private var diagExternal = "无"
    // jxgl 管理系统 404 时回退旧入口只试一次
    private var jxglFallbackDone = false

    /**
     * Builds the diagnostic text from the current and start URLs, passed through
     * Diagnostics.safeUrl, plus the load counter, last error, last external jump and mode. It
     * reads webView.url, so it needs onCreate to have created the view.
     */
    override fun diagBlock(): String = buildString {
        append("当前地址：${Diagnostics.safeUrl(webView.url)}").append('\n')
        append("起始地址：${Diagnostics.safeUrl(intent.getStringExtra(EXTRA_URL))}").append('\n')
        append("页面跳转次数：$diagLoads").append('\n')
        append("最近错误：$diagLastError").append('\n')
        append("外跳：$diagExternal").append('\n')
        append("模式：${if (weishaoMode) "weishao" else "普通"}${if (desktopMode) " 桌面UA" else ""}")
    }

    /**
     * The activity needs EXTRA_URL. Without it, the activity finishes at once and no views are
     * built.
     */
    @SuppressLint("SetJavaScriptEnabled", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // run { finish(); return } leaves onCreate early, so none of the later steps run for a
        // missing URL.
        val startUrl = intent.getStringExtra(EXTRA_URL) ?: run { finish(); return }
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "网页"
        desktopMode = intent.getBooleanExtra(EXTRA_DESKTOP, false)
        weishaoMode = intent.getBooleanExtra(EXTRA_WEISHAO, false)
        // configureWebView computes this again when it runs, since the menu may change desktopMode
        // while the session refresh is awaited.
        fitToScreen = !desktopMode  // 桌面版默认原始大小，其余默认适应屏幕

        // 沉浸式贴边：状态栏/导航栏和内容区同色，跟随深浅色
        val surfaceColor = themeColor(com.google.android.material.R.attr.colorSurface)
        // Bars use the theme surface color. Light bar icons are off in night mode, so the icons
        // stay readable on a dark surface.
        window.statusBarColor = surfaceColor
        window.navigationBarColor = surfaceColor
        WindowInsetsControllerCompat(window, window.decorView).apply {
            val nightMode = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
            isAppearanceLightStatusBars = nightMode != android.content.res.Configuration.UI_MODE_NIGHT_YES
            isAppearanceLightNavigationBars = nightMode != android.content.res.Configuration.UI_MODE_NIGHT_YES
        }
        // With decorFitsSystemWindows true the content is laid out inside the system bars, so the
        // toolbar is not drawn under the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // 布局：顶栏 > 进度条 > WebView
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(surfaceColor)
        }

        // The back arrow finishes the activity outright, while the system back press walks the
        // WebView history first (see setupBackHandling).
        toolbar = MaterialToolbar(this).apply {
            this.title = title
            setNavigationIcon(R.drawable.ic_arrow_back)
            navigationIcon?.setTint(themeColor(com.google.android.material.R.attr.colorOnSurface))
            navigationContentDescription = "返回"
            setNavigationOnClickListener { finish() }
            setOnMenuItemClickListener { onMenuItemClicked(it) }
        }
        // Menu item ids match the MENU_* constants that onMenuItemClicked switches on. The desktop
        // and fit items start with the label of the mode they would switch to.
        toolbar.menu.add(0, MENU_REFRESH, 0, "刷新").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        toolbar.menu.add(0, MENU_DESKTOP, 0, if (desktopMode) "手机版" else "桌面版").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        toolbar.menu.add(0, MENU_ROTATE, 0, "横屏").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        toolbar.menu.add(0, MENU_FIT, 0, if (fitToScreen) "原始大小" else "适应屏幕").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        toolbar.menu.add(0, MENU_BROWSER, 0, "在浏览器打开").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // A 0–100 horizontal bar driven by onProgressChanged and hidden at 100, on page finish, or
        // when an error is shown.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            visibility = View.VISIBLE
        }

        // Created here but configured only after the session step, so until then it has default
        // settings and no clients.
        webView = WebView(this).apply {
            setBackgroundColor(surfaceColor)
        }

        // The WebView gets height 0 with weight 1, so it fills whatever the 56dp toolbar and 3dp
        // progress bar leave.
        root.addView(toolbar, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)))
        root.addView(progressBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(3)))
        root.addView(webView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // 错误/离线覆盖层：和 root 叠放，出错时盖在 WebView 上
        createErrorView(surfaceColor)
        // The error layer is added after root in the FrameLayout, so when visible it draws over
        // the WebView and takes its touches.
        val overlay = FrameLayout(this).apply {
            addView(root, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(errorView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        setContentView(overlay)
        // Registered before the page loads, so back presses during the session wait already reach
        // the WebView history check.
        setupBackHandling()

        // 先刷新会话（最多等 3 秒），再注入 Cookie 并开页
        lifecycleScope.launch {
            // Both refresh calls share one 3-second budget. Failures are swallowed by runCatching
            // and a timeout just ends the block, so the page always goes on to inject the session
            // and load.
            withTimeoutOrNull(3_000) {
                runCatching { SessionRefresher.ensure(this@WebActivity) }
                runCatching { SessionRefresher.ensureSkey(this@WebActivity) }
            }
            // Cookies are injected before configureWebView, so the first request to startUrl
            // already carries the session.
            AuthManager.injectSession(this@WebActivity)
            configureWebView(startUrl)
        }

        // 桌面版页面提示用户横屏后缩放
        if (desktopMode) {
            // Only shown when the activity starts in desktop mode, not when desktop mode is chosen
            // from the menu later.
            Toast.makeText(this, "这是电脑版页面，建议点右上角横屏后双指放大", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 出错/离线覆盖层：提示文案 + 重试 + 用浏览器打开。
     */
    private fun createErrorView(surfaceColor: Int) {
        // Builds the overlay used by showError: a centered message, a retry button that hides the
        // overlay and reloads, and a button that hands the current URL to another app.
        errorText = TextView(this).apply {
            setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface))
            textSize = 14f
            gravity = Gravity.CENTER
        }
        val retry = MaterialButton(this).apply {
            text = "重试"
            setOnClickListener {
                hideError()
                webView.reload()
            }
        }
        // Does nothing if the WebView has no URL yet, for example when the first load failed
        // before any page was committed.
        val openBrowser = MaterialButton(this).apply {
            text = "用浏览器打开"
            setOnClickListener {
                webView.url?.let { openExternally(Uri.parse(it)) }
            }
        }
        // Starts as GONE and shares the surface background, so it fully hides the page only while
        // showError has made it visible.
        errorView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setBackgroundColor(surfaceColor)
            setPadding(dp(32), dp(32), dp(32), dp(32))
            addView(errorText, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(retry, LinearLayout.LayoutParams(dp(160), WRAP_CONTENT).apply { topMargin = dp(20); gravity = Gravity.CENTER_HORIZONTAL })
            addView(openBrowser, LinearLayout.LayoutParams(dp(160), WRAP_CONTENT).apply { topMargin = dp(8); gravity = Gravity.CENTER_HORIZONTAL })
        }
    }

    /**
     * Also hides the progress bar, since a failed load may never reach 100% to hide it.
     */
    private fun showError(message: String) {
        progressBar.visibility = View.GONE
        errorText.text = message
        errorView.visibility = View.VISIBLE
    }

    /**
     * Only hides the overlay. The caller decides whether to reload; onPageStarted also calls it
     * when a new real page begins.
     */
    private fun hideError() {
        errorView.visibility = View.GONE
    }

    /**
     * Must run after the views exist and after the session is injected; it ends by loading
     * startUrl.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(startUrl: String) {
        // Recomputed here so a desktop toggle made before this ran also picks the first zoom mode.
        fitToScreen = !desktopMode  // 桌面版UA下默认原始大小

        // Third-party cookies are allowed for this view, so cross-site sign-in redirects can set
        // their cookies.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            // With useWideViewPort on, overview mode zooms out to fit the page width. The fit menu
            // item switches only this flag.
            loadWithOverviewMode = fitToScreen
            useWideViewPort = true
            // 固定文字缩放，允许双指缩放
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            textZoom = 100
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            // The user agent is picked from desktopMode now; the desktop menu item replaces it
            // later.
            userAgentString = if (desktopMode) DESKTOP_UA else mobileUserAgent()
        }

        webView.webViewClient = object : WebViewClient() {
            // The payment hosts are handled first. Links that handleUrl leaves alone (it returns
            // false for http, https and unknown schemes) are loaded by the WebView itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (keepWeChatPaymentInside(view, request)) return true
                return handleUrl(request.url)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // 拦截 CAS 回跳里的 ST 票据，提前标记已登入
                if (url?.contains("ticket=ST-") == true) {
                    // Runs at page start, before the page finishes, so the app counts as signed in
                    // as soon as the redirect carrying the ticket appears.
                    AuthManager.markLoggedIn(this@WebActivity)
                }
                // about:blank loads are not counted and do not clear the error overlay, so a
                // blanking navigation cannot hide a shown error.
                if (url != null && url != "about:blank") {
                    diagLoads += 1
                    hideError()
                }
            }

            // On each finished page, cookies are flushed to storage, other screens hear through
            // LoginBus that login state may have changed, and the page's Whistle script is told
            // that the bridge is ready.
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                CookieManager.getInstance().flush()
                LoginBus.refresh(this@WebActivity)
                markWhistleReady(view)
            }

            // Failures of subresources are ignored; only a failed main document updates
            // diagnostics and shows the offline message.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                diagLastError = "网络错误 ${error.errorCode} ${Diagnostics.safeUrl(request.url.toString())}"
                Diagnostics.log(this@WebActivity, "网页打不开 ${error.errorCode} ${request.url.host}")
                showError("网页打不开，请检查网络后重试。")
            }

            // Main-frame HTTP errors are always recorded. Only 5xx responses show the overlay, so
            // other 4xx pages stay visible as the server rendered them.
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                if (!request.isForMainFrame) return
                diagLastError = "HTTP ${response.statusCode} ${Diagnostics.safeUrl(request.url.toString())}"
                Diagnostics.log(this@WebActivity, "HTTP ${response.statusCode} ${request.url.host}${request.url.path}")
                // jxgl 主机 404 时只回退一次旧系统入口
                if (response.statusCode == 404 && request.url.host?.contains("jxgl") == true && !jxglFallbackDone) {
                    // The flag is set before loading the fallback and never reset, so a second 404
                    // on such a host in this activity just stays on the error page.
                    jxglFallbackDone = true
                    view.loadUrl("https://jxgl.dlut.edu.cn/student/")
                    return
                }
                // For example, a 503 shows the server-unavailable message, while a 403 is only
                // logged.
                if (response.statusCode >= 500) showError("学校服务器暂时不可用，请稍后重试。")
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Progress at 100 hides the bar, and any lower value shows it again, for example when
            // a new navigation starts.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            // Blank titles are skipped, so the toolbar keeps the intent title or the last real
            // page title.
            override fun onReceivedTitle(view: WebView, title: String?) {
                if (!title.isNullOrBlank()) toolbar.title = title
            }

            // 页面开新窗口时以 Dialog 承载，关闭即销毁
            override fun onCreateWindow(
                view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?,
            ): Boolean {
                // Returning true tells the WebView that a new window was created and that
                // resultMsg will carry it.
                return createPopupWindow(resultMsg)
            }

            // Handles window.close() from the page. The popup's own close is handled by its chrome
            // client in createPopupWindow.
            override fun onCloseWindow(window: WebView) {
                popupDialog?.dismiss()
                popupDialog = null
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // 先结束上一次未完成的选择
                fileCallback?.onReceiveValue(null)
                // The previous callback gets null first, since the WebView waits for an answer on
                // each callback and a new chooser replaces the old one.
                fileCallback = null
                // With no params or no callback, false is returned and fileCallback stays null.
                if (fileChooserParams == null || filePathCallback == null) return false
                // If no app can pick files, the stored callback is dropped and false is returned,
                // so filePicker never gets a stale callback.
                return try {
                    fileCallback = filePathCallback
                    filePicker.launch(fileChooserParams.createIntent())
                    true
                } catch (_: ActivityNotFoundException) {
                    fileCallback = null
                    false
                }
            }
        }

        // Downloads go to DownloadManager instead of the WebView; the content-length argument is
        // ignored.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            startDownload(url, userAgent, contentDisposition, mimeType)
        }

        // The bridge is attached before loadUrl, so the first page can already see the proxy
        // objects.
        attachWhistleBridge(webView)
        webView.loadUrl(startUrl)
    }

    /**
     * Each WebView gets its own bridge bound to it, so command replies go back to the view that
     * sent them.
     */
    private fun attachWhistleBridge(targetWebView: WebView) {
        val bridge = WhistleBridge(targetWebView)
        // One bridge object is exposed under two global names, so pages using either name reach
        // the same commands.
        targetWebView.addJavascriptInterface(bridge, "__nativeWhistleProxy")
        targetWebView.addJavascriptInterface(bridge, "JSNativeProxy")
    }

    /**
     * Bridge methods are called off the main thread, so the work moves to the UI thread before it
     * touches launchers or activity state.
     */
    private fun launchScan(commandId: String, targetWebView: WebView) {
        runOnUiThread {
            // If the activity is closing, the command fails right away instead of opening a camera
            // screen that would outlive the page.
            if (isFinishing || isDestroyed) {
                dispatchWhistleCallback(
                    targetWebView,
                    commandId,
                    "__onCommandFailCallback",
                    JSONObject().put("message", "当前页面已关闭").toString(),
                )
                return@runOnUiThread
            }
            // Only one scan can be pending. An older command is failed with an "already scanning"
            // message before the new one replaces it, so its page is not left waiting.
            pendingScanCommandId?.let { previousCommandId ->
                dispatchWhistleCallback(
                    pendingScanWebView ?: targetWebView,
                    previousCommandId,
                    "__onCommandFailCallback",
                    JSONObject().put("message", "已有扫码任务").toString(),
                )
            }
            pendingScanCommandId = commandId
            pendingScanWebView = targetWebView
            val options = ScanOptions().apply {
                // Besides QR codes, CODE_128 and EAN_13 barcodes are also decoded; the success
                // result still reports scanType as qrCode.
                setDesiredBarcodeFormats(
                    ScanOptions.QR_CODE,
                    ScanOptions.CODE_128,
                    ScanOptions.EAN_13,
                )
                setPrompt("将机具上的二维码放入框内，即可自动识别")
                setBeepEnabled(true)
                setOrientationLocked(true)
                setBarcodeImageEnabled(false)
                // Extra decoder hints ask for a slower, more thorough decode and a UTF-8 character
                // set for the decoded text.
                addExtra("TRY_HARDER", true)
                addExtra("CHARACTER_SET", "UTF-8")
                setCaptureActivity(PortraitCaptureActivity::class.java)
            }
            // If launching fails, the pending state is cleared so the next result does not reach
            // this command, and the page gets a camera-unavailable failure.
            try {
                scanLauncher.launch(options)
            } catch (_: Exception) {
                pendingScanCommandId = null
                pendingScanWebView = null
                dispatchWhistleCallback(
                    targetWebView,
                    commandId,
                    "__onCommandFailCallback",
                    JSONObject().put("message", "相机暂时打不开").toString(),
                )
            }
        }
    }

    /**
     * Calls Whistle.<methodName>(commandId, payload) on the page if that function exists. For
     * example, id "7" with payload {"a":1} becomes
     * Whistle.__onCommandSuccessCallback("7","{\"a\":1}"). Both values are quoted as JS strings;
     * methodName is inserted raw.
     */
    private fun dispatchWhistleCallback(
        targetWebView: WebView,
        commandId: String,
        methodName: String,
        payload: String,
    ) {
        // Posting to the view lets background threads, such as the HTTP request thread, reply
        // safely. Errors from evaluating the script are swallowed.
        targetWebView.post {
            try {
                targetWebView.evaluateJavascript(
                    "if(window.Whistle&&Whistle.$methodName){Whistle.$methodName(${JSONObject.quote(commandId)},${JSONObject.quote(payload)});}",
                    null,
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Calls Whistle.__onReady after each page load in the main view and in popups, so the page's
     * script knows it can start issuing commands.
     */
    private fun markWhistleReady(targetWebView: WebView) {
        targetWebView.post {
            try {
                targetWebView.evaluateJavascript(
                    "if(window.Whistle&&Whistle.__onReady){Whistle.__onReady();}",
                    null,
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Shows a short toast and a 60ms vibration; failures of either are ignored so the scan result
     * is still delivered.
     */
    private fun notifyScanSucceeded() {
        try {
            Toast.makeText(this, "扫描成功", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
        }
        vibrate(60L)
    }

    /**
     * API 31 and newer get the default vibrator from VibratorManager, older versions the legacy
     * service. If either lookup gives null, nothing happens, and exceptions are swallowed.
     */
    private fun vibrate(durationMs: Long) {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as? Vibrator
            }
            @Suppress("DEPRECATION")
            vibrator?.vibrate(durationMs)
        } catch (_: Exception) {
        }
    }

    /**
     * Reports the active network's transport as a string for getNetworkType: "none" with no active
     * network, "unknown" for other transports or on error.
     */
    private fun currentNetworkType(): String {
        return try {
            val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
            // Checks run in this order, so a network reporting both Wi-Fi and cellular is reported
            // as "wifi".
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                // Any cellular transport is reported as "4G" whatever its generation.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "4G"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * 页面 window.open 的新窗口走这里：
     * 开一个临时 WebView Dialog 加载目标页，设置跟主页一致（同 UA/JS/缩放）；
     * shouldOverrideUrlLoading 把非 http(s) 链接交给 handleUrl。
     */
    private fun createPopupWindow(resultMsg: Message?): Boolean {
        // Popup settings mostly match the main view, but overview mode is always on here, whatever
        // fitToScreen says.
        val popup = WebView(this)
        popup.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            userAgentString = if (desktopMode) DESKTOP_UA else mobileUserAgent()
        }
        // Third-party cookies are allowed so the popup shares the main view's cookie behavior;
        // CookieManager is process-wide, so the session cookies are already there.
        CookieManager.getInstance().setAcceptThirdPartyCookies(popup, true)

        val dialog = Dialog(this)
        dialog.setContentView(popup)
        // The popup gets its own bridge, so commands from the popup are answered in the popup, not
        // in the main page.
        attachWhistleBridge(popup)
        popup.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (keepWeChatPaymentInside(view, request)) return true
                // 非 http(s) 链接交给 handleUrl，http/https 留在弹窗里继续加载
                val scheme = request.url.scheme
                // For example, a tel: link goes to handleUrl, while an https link returns false
                // and loads inside the popup.
                if (scheme != "http" && scheme != "https") return handleUrl(request.url)
                return false
            }

            // Popups call markWhistleReady on finish, but do not flush cookies or refresh LoginBus
            // as the main view does.
            override fun onPageFinished(view: WebView, url: String) {
                markWhistleReady(view)
            }
        }
        popup.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView) {
                dialog.dismiss()
            }
        }
        // Dismissing the dialog, from closeWindow, onCloseWindow, back or the activity's
        // onDestroy, blanks and destroys the popup WebView and clears popupDialog.
        dialog.setOnDismissListener {
            try { popup.loadUrl("about:blank"); popup.destroy() } catch (_: Exception) {}
            popupDialog = null
        }

        // 把弹窗 transport 绑上新建的 popup,让页面的 JS window.open() 在弹窗里真加载
        (resultMsg?.obj as? WebView.WebViewTransport)?.webView = popup
        // The popup is set on the transport before the message is sent, so the opener's pending
        // navigation loads into the popup.
        resultMsg?.sendToTarget()
        // Only the latest popup is kept in popupDialog, which closeWindow and onCloseWindow use.
        popupDialog = dialog
        dialog.show()
        // The layout is set after show(), when the dialog window exists, so the popup fills the
        // screen.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        return true
    }

    /**
     * Builds the phone user agent from the system default. In weishao mode the suffix is appended
     * and the default text is kept as it is.
     */
    private fun mobileUserAgent(): String {
        val base = WebSettings.getDefaultUserAgent(this).trim()
        // weishao 模式追加 whistle 客户端标识，否则去掉 WebView 特征
        if (weishaoMode) return base + WEISHAO_UA_SUFFIX
        // For other pages the "; wv" marker and a " Version/x.y" token (for example "
        // Version/1.0") are removed, so the string reads like a regular mobile browser.
        return base
            .replace("; wv", "")
            .replace(Regex(" Version/\\d+\\.\\d+"), "")
            .trim()
    }

    /**
     * Returns true when the link was handed to another app or refused, so the WebView does not
     * load it. Schemes are compared in lowercase, so "TEL:" matches too; http, https and unknown
     * schemes return false.
     */
    private fun handleUrl(uri: Uri): Boolean {
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "intent" -> {
                try {
                    // As a browser would: a browsable activity only, never a component or selector that
                    // the link names.
                    startActivity(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                        // When parsing or starting fails, a toast is shown, but true is still
                        // returned so the WebView does not try to load the intent: URL.
                        addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
                    })
                } catch (_: Exception) {
                    Toast.makeText(this, "没有可打开该链接的应用", Toast.LENGTH_SHORT).show()
                }
                true
            }
            "mailto", "alipays", "weixin", "mqq", "sms", "tel" -> {
                // The listed app schemes open with ACTION_VIEW; if no app can handle the link, a
                // toast is shown instead.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: Exception) {
                    Toast.makeText(this, "没有可打开该链接的应用", Toast.LENGTH_SHORT).show()
                }
                true
            }
            else -> false
        }
    }

    /**
     * Takes over main-frame GET navigations to the payment hosts and loads them again with a fixed
     * Referer. Returning true cancels the original navigation so only the one with the header
     * runs.
     */
    private fun keepWeChatPaymentInside(view: WebView, request: WebResourceRequest): Boolean {
        val host = request.url.host?.lowercase(Locale.ROOT) ?: return false
        // Subframe requests and other hosts return false at once, and normal routing continues.
        if (!request.isForMainFrame || !isWeChatPaymentHost(host)) return false
        // 只接管 GET，带上 Referer 在当前 WebView 里加载
        if (!request.method.equals("GET", ignoreCase = true)) return false
        // Loading from inside shouldOverrideUrlLoading again goes through this check. The Referer
        // is sent as an extra header on this request only.
        view.loadUrl(
            request.url.toString(),
            mapOf("Referer" to WECHAT_PAY_REFERER),
        )
        return true
    }

    /**
     * Matches two exact hosts and any subdomain of tenpay.com. The bare tenpay.com host does not
     * match, since only the ".tenpay.com" suffix is checked.
     */
    private fun isWeChatPaymentHost(host: String): Boolean {
        val lower = host.lowercase(Locale.ROOT)
        return lower == "wx.tenpay.com" ||
            lower == "pay.weixin.qq.com" ||
            lower.endsWith(".tenpay.com")
    }

    /** 网页 Whistle 容器协议的 JS 桥 */
    private inner class WhistleBridge(private val targetWebView: WebView) {
        /**
         * Used only to answer checkJsApi; issueCommand dispatches on its own when branches.
         */
        private val supportedApis = setOf(
            "scanQRCode",
            "checkJsApi",
            "notifyUser",
            "httpRequestData",
            "startNativePage",
            "getVersion",
            "getNetworkType",
            "getDeviceId",
            "setOrientation",
            "closeWindow",
        )

        /**
         * JavascriptInterface methods run on a WebView background thread, so code below that
         * touches views or the activity moves to the UI thread.
         */
        @JavascriptInterface
        fun configApp(config: String?): Boolean = true

        /**
         * Accepts the page's debug output and drops it.
         */
        @JavascriptInterface
        fun debugOut(message: String?) {
        }

        /**
         * A blank command id or API name is ignored with no reply, since there is no id to send an
         * answer to.
         */
        @JavascriptInterface
        fun issueCommand(commandId: String?, apiName: String?, paras: String?) {
            if (commandId.isNullOrBlank() || apiName.isNullOrBlank()) return
            // Null or blank parameters become "{}" and bad JSON becomes an empty object, so each
            // API reads its defaults instead of failing.
            val json = try {
                JSONObject(paras.orEmpty().ifBlank { "{}" })
            } catch (_: Exception) {
                JSONObject()
            }
            when (apiName) {
                "scanQRCode" -> launchScan(commandId, targetWebView)

                "checkJsApi" -> {
                    // jsApiList may be a JSON array or a comma string. For example, "scanQRCode,
                    // foo" gives {"scanQRCode":true,"foo":false}.
                    val checkResult = JSONObject()
                    val apis = mutableListOf<String>()
                    val array = json.optJSONArray("jsApiList")
                    if (array != null) {
                        for (i in 0 until array.length()) {
                            apis.add(array.optString(i))
                        }
                    } else {
                        apis.addAll(
                            json.optString("jsApiList")
                                .split(',')
                                .map { it.trim() }
                                .filter { it.isNotBlank() },
                        )
                    }
                    // Duplicate names just overwrite the same key with the same answer.
                    apis.forEach { api -> checkResult.put(api, api in supportedApis) }
                    success(commandId, JSONObject().put("checkResult", checkResult))
                }

                "notifyUser" -> {
                    // A blank toast shows nothing. Vibration happens only when vibrate is true,
                    // and success is always returned.
                    val toast = json.optString("toast")
                    if (toast.isNotBlank()) {
                        runOnUiThread { Toast.makeText(this@WebActivity, toast, Toast.LENGTH_SHORT).show() }
                    }
                    if (json.optBoolean("vibrate", false)) vibrate(40)
                    success(commandId, JSONObject())
                }

                "httpRequestData" -> onCampusPage(commandId) { handleHttpRequest(commandId, json) }

                "getDeviceId" -> onCampusPage(commandId) {
                    // The device id is sent both as deviceId and as whistleId; if it cannot be
                    // read, an empty string is sent.
                    val deviceId = try {
                        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                    } catch (_: Exception) {
                        ""
                    }
                    success(commandId, JSONObject().put("deviceId", deviceId).put("whistleId", deviceId))
                }

                "getVersion" -> success(
                    commandId,
                    JSONObject()
                        .put("whistle_version", CONTAINER_VERSION)
                        .put("version", CONTAINER_VERSION),
                )

                "getNetworkType" -> success(
                    commandId,
                    JSONObject().put("networkType", currentNetworkType()),
                )

                "setOrientation" -> {
                    // toOrientation 1–4 map to portrait, landscape, reverse landscape and sensor;
                    // 0 or any other value releases the lock. Success is sent without waiting for
                    // the rotation.
                    val orientation = when (json.optInt("toOrientation", 0)) {
                        1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        2 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        3 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        4 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                    runOnUiThread { setRequestedOrientation(orientation) }
                    success(commandId, JSONObject())
                }

                "startNativePage" -> {
                    // Only the card page is supported: either pageName "schoolCard" or an activity
                    // name containing "MyCardActivity", ignoring case, opens VirtualCardActivity.
                    val pageName = json.optString("pageName")
                    val activityName = json.optString("activity")
                    val isCardPage = pageName == "schoolCard" ||
                        activityName.contains("MyCardActivity", ignoreCase = true)
                    if (isCardPage) {
                        runOnUiThread {
                            startActivity(Intent(this@WebActivity, VirtualCardActivity::class.java))
                        }
                        success(commandId, JSONObject())
                    } else {
                        fail(commandId, "当前版本暂不支持打开这个原生页面")
                    }
                }

                "closeWindow" -> {
                    // A showing popup is closed first, whichever view asked. The activity finishes
                    // only when no popup is showing.
                    runOnUiThread {
                        val dialog = popupDialog
                        if (dialog?.isShowing == true) {
                            dialog.dismiss()
                            popupDialog = null
                        } else if (!isFinishing) {
                            // 没有弹窗时关闭整个页面
                            finish()
                        }
                    }
                    // Success is queued right away, before the UI-thread close runs.
                    success(commandId, JSONObject())
                }

                else -> fail(commandId, "当前版本暂不支持这个网页能力")
            }
        }

        // Requests with the session and the device id serve the campus's own https pages only,
        // not every page that the view reaches.
        private fun onCampusPage(commandId: String, action: () -> Unit) = runOnUiThread {
            val page = Uri.parse(targetWebView.url.orEmpty())
            val host = page.host.orEmpty().lowercase(Locale.ROOT)
            // The host must equal the domain or end with "." plus the domain, so a host that only
            // ends in the same letters without the dot does not pass.
            if (page.scheme == "https" && (host == "dlut.edu.cn" || host.endsWith(".dlut.edu.cn"))) action()
            else fail(commandId, "当前页面不能使用这个网页能力")
        }

        /**
         * Success and fail both go through dispatchWhistleCallback, so they can be called from any
         * thread.
         */
        private fun success(commandId: String, payload: JSONObject) {
            dispatchWhistleCallback(
                targetWebView,
                commandId,
                "__onCommandSuccessCallback",
                payload.toString(),
            )
        }

        /**
         * Failures always carry a JSON object with a single message field.
         */
        private fun fail(commandId: String, message: String) {
            dispatchWhistleCallback(
                targetWebView,
                commandId,
                "__onCommandFailCallback",
                JSONObject().put("message", message).toString(),
            )
        }

        /** 网页发起的 HTTP 请求：交给 WhistleHttp 在后台线程转发 */
        private fun handleHttpRequest(commandId: String, params: JSONObject) {
            // Runs on the UI thread through onCampusPage. Parameters are read here and the network
            // call moves to a new thread.
            val requestUrl = params.optString("requestUrl")
            if (requestUrl.isBlank()) {
                fail(commandId, "requestUrl not found")
                return
            }
            // Anything other than "POST", in any letter case, is sent as GET, including a missing
            // methodName.
            val method = if (params.optString("methodName").equals("POST", true)) "POST" else "GET"
            // Form fields and headers keep the page's key order, and nested values are turned into
            // strings by optString.
            val formParams = linkedMapOf<String, String>().apply {
                params.optJSONObject("requestParams")?.let { form ->
                    val keys = form.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, form.optString(key))
                    }
                }
            }
            val extraHeaders = linkedMapOf<String, String>().apply {
                params.optJSONObject("headers")?.let { headers ->
                    val keys = headers.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, headers.optString(key))
                    }
                }
            }
            // Each request runs on its own plain thread. Results reach the page through
            // dispatchWhistleCallback, which posts back to the view.
            Thread {
                val resp = WhistleHttp.call(this@WebActivity, requestUrl, formParams, method, extraHeaders)
                if (resp.code in 200..299) {
                    val encoded = try {
                        // The body is encoded twice, with "+" turned into "%20" in between. For
                        // example, "a b" becomes "a+b", then "a%20b", then "a%2520b". If encoding
                        // fails, an empty string is sent as a success.
                        URLEncoder.encode(URLEncoder.encode(resp.body, "UTF-8").replace("+", "%20"), "UTF-8")
                    } catch (_: Exception) {
                        ""
                    }
                    success(commandId, JSONObject().put("responseData", encoded))
                } else {
                    // Any status outside 200–299 fails with the code, for example "HTTP 404".
                    fail(commandId, "HTTP ${resp.code}")
                }
            }.start()
        }
    }

    /**
     * Hands the download to the system DownloadManager, so it keeps going and notifies on
     * completion after this activity closes.
     */
    private fun startDownload(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                addRequestHeader("User-Agent", userAgent)
                // The WebView's cookies for the URL are copied onto the request, so files behind
                // the session download with it.
                val cookies = CookieManager.getInstance().getCookie(url)
                if (cookies != null) addRequestHeader("Cookie", cookies)
                // The file name comes from Content-Disposition, the URL and the MIME type. The
                // same name is used for the notification title and the public Downloads folder.
                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                setTitle(filename)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Any failure, such as DownloadManager refusing a URI that is not http or https, is
            // caught and shown as a toast with the exception message.
            dm.enqueue(request)
            Toast.makeText(this, "已开始下载", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "下载失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each branch updates its own state and the item's label. The label always names the mode the
     * item would switch to next.
     */
    private fun onMenuItemClicked(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_REFRESH -> {
                hideError()
                webView.reload()
                return true
            }
            MENU_DESKTOP -> {
                desktopMode = !desktopMode
                item.title = if (desktopMode) "手机版" else "桌面版"
                // Only this view's user agent changes and the page reloads with it; an open popup
                // keeps the agent it was created with.
                webView.settings.userAgentString = if (desktopMode) DESKTOP_UA else mobileUserAgent()
                webView.reload()
                return true
            }
            MENU_ROTATE -> {
                landscape = !landscape
                item.title = if (landscape) "竖屏" else "横屏"
                // The rotate item swaps between locked landscape and locked portrait, so after
                // first use the screen stays locked until the activity ends or a page sends
                // setOrientation.
                requestedOrientation = if (landscape) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                return true
            }
            MENU_FIT -> {
                fitToScreen = !fitToScreen
                item.title = if (fitToScreen) "原始大小" else "适应屏幕"
                // The page reloads so the new overview setting applies from its first layout.
                webView.settings.loadWithOverviewMode = fitToScreen
                webView.reload()
                return true
            }
            // Does nothing when the WebView has no URL.
            MENU_BROWSER -> {
                webView.url?.let { openExternally(Uri.parse(it)) }
                return true
            }
        }
        // Unknown ids return false, so the toolbar handles them in its own way.
        return false
    }

    private fun openExternally(uri: Uri) {
        // Only scheme and host are stored and logged, so paths and query strings stay out of
        // diagnostics.
        diagExternal = "${uri.scheme}://${uri.host}"
        Diagnostics.log(this, "外跳 $diagExternal")
        try {
            // Only ActivityNotFoundException is caught; it shows a no-browser toast.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "没有可打开该链接的浏览器", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupBackHandling() {
        // Back first walks the WebView history. When there is none, the callback turns itself off
        // and sends the press again, so the default handling finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    /**
     * Cookies are flushed before the WebView pauses, so session changes are saved even if the
     * process is killed while in the background.
     */
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
        webView.onPause()
    }

    /**
     * Login state is also refreshed on resume, since other screens may have changed it.
     */
    override fun onResume() {
        super.onResume()
        webView.onResume()
        // 回到页面时刷新登录状态
        LoginBus.refresh(this)
    }

    override fun onDestroy() {
        // Dismissing the popup first lets its listener destroy the popup WebView. The main view is
        // stopped and destroyed before super.onDestroy, and errors there are ignored.
        popupDialog?.dismiss()
        try {
            webView.stopLoading()
            webView.destroy()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, rounding down. For example, 56dp at density 2.75 is 154px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Reads one color attribute from the activity theme, with white as the fallback when it is
     * missing, and recycles the typed array before returning.
     */
    private fun themeColor(attrRes: Int): Int {
        val attrs = obtainStyledAttributes(intArrayOf(attrRes))
        val color = attrs.getColor(0, Color.WHITE)
        attrs.recycle()
        return color
    }

    /**
     * The EXTRA_* keys are public for callers that start this activity. WEISHAO_UA_SUFFIX is
     * appended to the user agent in weishao mode.
     */
    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_DESKTOP = "extra_desktop"
        const val EXTRA_WEISHAO = "extra_weishao"
        const val WEISHAO_UA_SUFFIX = " weishao(3.3.12.75026)"
        /**
         * Sent as both version fields in the getVersion reply.
         */
        private const val CONTAINER_VERSION = "3.3.12"

        /**
         * Distinct ids used when building the toolbar menu and when dispatching clicks in
         * onMenuItemClicked.
         */
        private const val MENU_REFRESH = 1
        private const val MENU_DESKTOP = 2
        private const val MENU_ROTATE = 3
        private const val MENU_FIT = 4
        private const val MENU_BROWSER = 5

        /**
         * A fixed desktop browser string used for the main view and popups while desktopMode is
         * on.
         */
        private const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/122.0.0.0 Safari/537.36"

        /**
         * Sent as the Referer header when keepWeChatPaymentInside loads a payment page again.
         */
        private const val WECHAT_PAY_REFERER = "https://card.m.dlut.edu.cn/"
    }
}
