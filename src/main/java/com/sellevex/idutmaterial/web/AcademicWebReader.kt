/*
 * Loads one academic page, either grades or the exam schedule, in a hidden, nearly transparent
 * WebView that carries the app's logged-in session cookies. It then runs an injected script
 * repeatedly until the script reports data, a login wall or failure. start() builds and attaches
 * the view and schedules the first load. Every onPageFinished starts a poll chain, and each poll
 * parses the script's JSON and then retries, reinjects the session and reloads, follows nextUrl
 * once, or passes the payload to parseGrade or parseExam. All outcomes go through finish or fail,
 * which set finished so onResult fires at most once, and then tear the view down; cancel does the
 * same without a callback.
 */
package com.sellevex.idutmaterial.web

import android.app.Activity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.ExamData
import com.sellevex.idutmaterial.data.ExamRecord
import com.sellevex.idutmaterial.data.GradeCourse
import com.sellevex.idutmaterial.data.GradeData
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Single-use: once finished is true, start() returns at once and every callback exits early, so a
 * retry needs a new reader. It creates and attaches a WebView, so it must be driven from the main
 * thread.
 */
class AcademicWebReader(
    private val activity: Activity,
    private val kind: AcademicKind,
    private val onResult: (AcademicLoadResult) -> Unit,
) {
    /**
     * Holds only the view made by start(). poll compares against it by identity, so callbacks for
     * a destroyed or replaced view stop.
     */
    private var webView: WebView? = null
    /**
     * Counts polls in the current cycle and is compared with MAX_ATTEMPTS. It is reset on every
     * page finish and before each retry reload.
     */
    private var attempts = 0
    /**
     * Set by finish, fail or cancel and never cleared. It guards every callback and delayed poll.
     */
    private var finished = false
    /**
     * Main-frame load errors retried so far; the third error fails the read.
     */
    private var loadErrors = 0
    /**
     * Reloads spent on a login wall that persists past the third poll; capped at two.
     */
    private var loginCycles = 0
    /**
     * Set when poll follows the script's nextUrl, so that jump happens at most once per reader.
     */
    private var navigatedToInfo = false
    /**
     * Reloads spent after a poll cycle ran out; capped at two before giving up.
     */
    private var timeoutCycles = 0
    // Each finished page starts its own poll chain and ends the one before (an error page finishes too).
    private var pageLoads = 0

    /**
     * Entry page per kind. It is used for the first load and for every retry reload, never for the
     * nextUrl jump.
     */
    private fun targetUrl(): String = if (kind == AcademicKind.GRADE) {
        "https://jxgl.dlut.edu.cn/student/for-std/grade/sheet"
    } else {
        "https://jxgl.dlut.edu.cn/student/for-std/exam-arrange"
    }

    /**
     * Does nothing after finish or cancel. The page load itself is delayed, so results arrive
     * later through onResult.
     */
    fun start() {
        if (finished) return
        // A fresh view per start. Its identity in webView lets poll ignore callbacks from any
        // other view.
        val view = WebView(activity)
        webView = view

        // Cookies are enabled, third-party ones included for this view, before the session is
        // injected just below.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(view, true)
        // 把已登录会话的 cookie 灌入 WebView
        AuthManager.injectSession(activity)
        // Flushes the injected cookies to storage before any load is scheduled.
        CookieManager.getInstance().flush()

        // JavaScript must be on for evaluateJavascript and SCRIPT to run. The other settings let
        // the page behave as in a full browser.
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // A desktop user agent plus a wide viewport make the page render with its desktop
            // layout.
            userAgentString = DESKTOP_UA
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        view.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        // 近乎透明且不可交互，不影响用户
        view.alpha = 0.01f
        // With alpha near zero and no click or focus, the view stays out of the user's way while
        // it still lays out and runs scripts.
        view.isClickable = false
        view.isFocusable = false

        view.webViewClient = object : WebViewClient() {
            // Runs for every finished load, including redirects and error pages, so each of them
            // restarts the poll chain.
            override fun onPageFinished(webView: WebView, url: String) {
                if (finished) return
                attempts = 0
                // poll keeps the number captured here and exits once pageLoads has moved on. For
                // example, a redirect finishing as load 2 ends the chain holding load 1 at its
                // next check.
                val load = ++pageLoads
                // The 650 ms delay gives the page's own scripts time to render before the first
                // poll.
                webView.postDelayed({ poll(webView, load) }, 650L)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource errors are ignored; only a main-frame failure leads to a retry or a
                // fail.
                if (request.isForMainFrame && !finished) {
                    // 主框架加载出错：仍处于登录态时重新注入会话并重试，最多两次
                    if (loadErrors < 2 && AuthManager.isLoggedIn(activity)) {
                        // Each retry resets attempts and reloads after 1.2 s; with loadErrors
                        // capped at 2, the third main-frame error goes to fail.
                        loadErrors++
                        attempts = 0
                        AuthManager.injectSession(activity)
                        CookieManager.getInstance().flush()
                        view.postDelayed({ view.loadUrl(targetUrl()) }, 1_200L)
                    } else {
                        // Also taken when the session is gone, because a reload without it cannot
                        // help.
                        fail("页面没能加载出来，请检查网络后重试")
                    }
                }
            }
        }

        // Converts 360x640 dp to pixels; for example, density 3 gives 1080x1920 px.
        val density = activity.resources.displayMetrics.density
        val webViewWidth = (360 * density).toInt()
        val params = FrameLayout.LayoutParams(webViewWidth, (640 * density).toInt())
        params.gravity = android.view.Gravity.START or android.view.Gravity.TOP
        // 放到左侧屏幕外
        params.leftMargin = -webViewWidth
        // The negative left margin of one full width, plus the large translationX below, keeps the
        // attached view off screen while it stays in the layout.
        activity.addContentView(view, params)
        view.translationX = -10_000f
        // The first load waits 300 ms after attachment. Polling only begins once that load
        // finishes.
        view.postDelayed({ view.loadUrl(targetUrl()) }, 300L)
    }

    /**
     * Runs one step of a chain tied to one page load and reschedules itself until the script
     * reports data, a login wall, or nothing for too long. Retry budgets are two reloads after
     * timeouts, two after login walls and one nextUrl jump. Every reload ends this chain, because
     * the new page's onPageFinished starts another.
     */
    private fun poll(view: WebView, load: Int) {
        // Stale chains exit here: after finishing, after the view was replaced or destroyed, or
        // once a newer page has finished.
        if (finished || view !== webView || load != pageLoads) return
        // Allows 60 polls at mostly 800 ms apart, roughly 48 s plus script time, before the
        // timeout path.
        if (attempts >= MAX_ATTEMPTS) {
            // 超时后若仍处于登录态，重新注入 cookie 并重开目标页面
            if (timeoutCycles < 2 && AuthManager.isLoggedIn(activity)) {
                timeoutCycles++
                attempts = 0
                AuthManager.injectSession(activity)
                CookieManager.getInstance().flush()
                // timeoutCycles is not reset by page loads, so at most two timeout reloads happen
                // per reader.
                view.postDelayed({ view.loadUrl(targetUrl()) }, 1_200L)
            } else {
                // Also reached when the session is gone at the time the budget runs out.
                fail("页面读取超时，请重试或打开网页版")
            }
            // Returning here schedules no further poll; the reload or fail takes over.
            return
        }
        // Incremented before the script runs, so on the third poll attempts is already 3 when the
        // result branches are checked. The script gets __KIND__ replaced with the kind on each
        // run.
        attempts++

        view.evaluateJavascript(SCRIPT.replace("__KIND__", if (kind == AcademicKind.GRADE) "grade" else "exam")) { raw ->
            if (finished) return@evaluateJavascript
            // evaluateJavascript hands back the script's return value JSON-encoded, and
            // parsePayload unwraps it. A null payload means nothing usable yet, so poll again
            // after INTERVAL_MS.
            val payload = parsePayload(raw)
            if (payload == null) {
                view.postDelayed({ poll(view, load) }, INTERVAL_MS)
                return@evaluateJavascript
            }

            // Checked before needLogin and ready. A grade payload with apiFailed is also marked
            // ready, and here it ends the read as an error.
            if (payload.optBoolean("apiFailed")) {
                fail("成绩暂时没读到，请稍后重试")
                return@evaluateJavascript
            }

            when {
                payload.optBoolean("needLogin") -> {
                    // While attempts is at most 2, a login wall only waits 900 ms in case a
                    // redirect is still running. After that, the session is reinjected and the
                    // target reloaded while logged in.
                    if (attempts <= 2) {
                        view.postDelayed({ poll(view, load) }, 900L)
                    } else if (loginCycles < 2 && AuthManager.isLoggedIn(activity)) {
                        // loginCycles allows two such reloads; a login wall seen after both ends
                        // with NeedLogin.
                        loginCycles++
                        attempts = 0
                        AuthManager.injectSession(activity)
                        view.postDelayed({ view.loadUrl(targetUrl()) }, 1_200L)
                    } else {
                        // needLogin = true makes fail send NeedLogin instead of Error.
                        fail("登录状态已失效，请重新登录", needLogin = true)
                    }
                }

                // Parses the payload by kind and ends the reader.
                payload.optBoolean("ready") -> finishWithPayload(payload)

                // After three polls without data, follow the script's nextUrl once. Only the exam
                // branch of the script ever returns a nextUrl, as its last fallback.
                !navigatedToInfo && attempts >= 3 -> {
                    val nextUrl = payload.optString("nextUrl")
                    // A blank URL, or one equal to the current page, keeps polling.
                    // navigatedToInfo stays false in that case, so a later poll can still jump.
                    if (nextUrl.isNotBlank() && nextUrl != view.url) {
                        navigatedToInfo = true
                        attempts = 0
                        // The new page's onPageFinished starts a fresh chain and makes this one
                        // stale.
                        view.loadUrl(nextUrl)
                    } else {
                        view.postDelayed({ poll(view, load) }, INTERVAL_MS)
                    }
                }

                else -> view.postDelayed({ poll(view, load) }, INTERVAL_MS)
            }
        }
    }

    /**
     * Example: the script returns the string {"ready":true}, and evaluateJavascript gives back its
     * quoted form. JSONTokener then yields a String, which is parsed again as an object. A direct
     * object is also accepted; arrays, numbers and parse errors give null.
     */
    private fun parsePayload(raw: String?): JSONObject? {
        // The literal null is what evaluateJavascript reports when the script produced no value.
        if (raw.isNullOrBlank() || raw == "null") return null
        return runCatching {
            when (val value = JSONTokener(raw).nextValue()) {
                is JSONObject -> value
                is String -> JSONObject(value)
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Chooses the parser by kind. Both parsers always return data, possibly with empty lists.
     */
    private fun finishWithPayload(payload: JSONObject) {
        if (finished) return
        when (kind) {
            AcademicKind.GRADE -> finish(AcademicLoadResult.Grade(parseGrade(payload)))
            AcademicKind.EXAM -> finish(AcademicLoadResult.Exam(parseExam(payload)))
        }
    }

    /** 成绩可来自接口返回的课程，也可来自页面表格行；直接字段和表头字段都映射为 GradeCourse。 */
    private fun parseGrade(payload: JSONObject): GradeData {
        // The grade branch of SCRIPT only sends api payloads, where each course is already a flat
        // object of string fields.
        if (payload.optBoolean("api")) {
            val courses = mutableListOf<GradeCourse>()
            // A missing courses array reads as empty, which gives GradeData with no courses.
            val apiCourses = payload.optJSONArray("courses") ?: JSONArray()
            for (index in 0 until apiCourses.length()) {
                val item = apiCourses.optJSONObject(index) ?: continue
                val name = item.optString("name").trim()
                // Nameless entries are dropped. Other blank fields become null, and a blank
                // semester gets the fixed placeholder.
                if (name.isBlank()) continue
                courses += GradeCourse(
                    semester = item.optString("semester").ifBlank { "未分学期" },
                    name = name,
                    code = item.optString("code").takeIf { it.isNotBlank() },
                    credit = item.optString("credit").takeIf { it.isNotBlank() },
                    score = item.optString("score").takeIf { it.isNotBlank() },
                    gpa = item.optString("gpa").takeIf { it.isNotBlank() },
                    type = item.optString("type").takeIf { it.isNotBlank() },
                )
            }
            return GradeData(courses)
        }

        // Table path: each table carries its own semester, headers and rows of trimmed cell
        // strings.
        val tables = payload.optJSONArray("tables") ?: JSONArray()
        val courses = mutableListOf<GradeCourse>()

        for (tableIndex in 0 until tables.length()) {
            val table = tables.optJSONObject(tableIndex) ?: continue
            val semester = table.optString("semester").ifBlank { "未分学期" }
            // toStringList maps a missing array to an empty list, so findCourseIndex then returns
            // 0 and cellValue returns null.
            val headers = table.optJSONArray("headers").toStringList()
            val rows = table.optJSONArray("rows") ?: JSONArray()

            for (rowIndex in 0 until rows.length()) {
                val cells = rows.optJSONArray(rowIndex).toStringList()
                if (cells.isEmpty()) continue

                // If the course index is past the end of a short row, the first cell is used
                // instead.
                val courseCell = cells.getOrNull(findCourseIndex(headers)) ?: cells.first()
                // The course cell may hold the name and the code marker together. The code takes
                // the first line and cuts it at 课程代码, so 'Math 课程代码:X1' gives 'Math'.
                val name = courseCell
                    .lineSequence()
                    .firstOrNull()
                    ?.substringBefore("课程代码")
                    ?.trim()
                    .orEmpty()
                // Skips blank names and summary rows whose name contains 合计 or 平均.
                if (name.isBlank() || name.contains("合计") || name.contains("平均")) continue

                // The code is taken from the marker inside the course cell, with a full- or
                // half-width colon, so '课程代码：X1' gives X1. Otherwise it comes from the first
                // column whose header contains 代码.
                val code = Regex("课程代码\\s*[：:]\\s*([^\\s]+)").find(courseCell)?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: headers.cellValue(cells, "代码")

                // Score uses the first header with 成绩 but without 类型, so a column such as 成绩类型 is
                // not read as the score. Type tries three headers in order.
                courses += GradeCourse(
                    semester = semester,
                    name = name,
                    code = code,
                    credit = headers.cellValue(cells, "学分"),
                    score = headers.cellValue(cells, "成绩", "类型"),
                    gpa = headers.cellValue(cells, "绩点"),
                    type = headers.cellValue(cells, "课程性质")
                        ?: headers.cellValue(cells, "课程类别")
                        ?: headers.cellValue(cells, "修读方式"),
                )
            }
        }

        return GradeData(courses)
    }

    /**
     * An exams array in the payload, even an empty one, is returned directly, and any tables are
     * then ignored.
     */
    private fun parseExam(payload: JSONObject): ExamData {
        val semesters = payload.optJSONArray("semesters").toStringList()
        // The semester falls back from the selected option to the first listed one, and then to a
        // fixed placeholder.
        val semester = payload.optString("selectedSemester")
            .ifBlank { semesters.firstOrNull().orEmpty() }
            .ifBlank { "本学期" }
        val result = mutableListOf<ExamRecord>()

        payload.optJSONArray("exams")?.let { exams ->
            for (index in 0 until exams.length()) {
                val item = exams.optJSONObject(index) ?: continue
                result += ExamRecord(
                    courseName = item.optString("courseName").ifBlank { "未知课程" },
                    courseCode = item.optString("courseCode").takeIf { it.isNotBlank() },
                    examTime = item.optString("examTime").ifBlank { "时间待定" },
                    place = item.optString("place").ifBlank { "地点待定" },
                    seat = item.optString("seat").takeIf { it.isNotBlank() },
                    type = item.optString("type").takeIf { it.isNotBlank() },
                    status = item.optString("status").takeIf { it.isNotBlank() },
                    remark = item.optString("remark").takeIf { it.isNotBlank() },
                )
            }
            return ExamData(semester, result)
        }

        val tables = payload.optJSONArray("tables") ?: JSONArray()
        for (tableIndex in 0 until tables.length()) {
            val table = tables.optJSONObject(tableIndex) ?: continue
            val headers = table.optJSONArray("headers").toStringList()
            val rows = table.optJSONArray("rows") ?: JSONArray()
            // The course column is the first header containing either name label, else a header
            // exactly equal to 课程, else column 0.
            val nameIndex = headers.indexOfFirst { it.contains("课程名称") || it.contains("科目名称") }
                .takeIf { it >= 0 }
                ?: headers.indexOf("课程").takeIf { it >= 0 }
                ?: 0

            for (rowIndex in 0 until rows.length()) {
                val cells = rows.optJSONArray(rowIndex).toStringList()
                if (cells.isEmpty()) continue
                // Rows whose name cell is missing or blank are skipped.
                val name = cells.getOrNull(nameIndex)?.trim().orEmpty()
                if (name.isBlank()) continue

                // Each field comes from the first header containing its keyword. Time and place
                // get placeholders when absent, and place tries 地点 before 考场.
                result += ExamRecord(
                    courseName = name,
                    courseCode = headers.cellValue(cells, "代码"),
                    examTime = headers.cellValue(cells, "时间") ?: "时间待定",
                    place = headers.cellValue(cells, "地点")
                        ?: headers.cellValue(cells, "考场")
                        ?: "地点待定",
                    seat = headers.cellValue(cells, "座位"),
                    type = headers.cellValue(cells, "类型") ?: headers.cellValue(cells, "方式"),
                    status = headers.cellValue(cells, "状态"),
                    remark = headers.cellValue(cells, "备注"),
                )
            }
        }

        // Records from all tables are merged under the one semester chosen above.
        return ExamData(semester, result)
    }

    /**
     * Makes three passes from strict to loose. For example, headers [序号, 课程代码, 课程名] match nothing
     * in the first two passes; the last pass skips 课程代码 and returns 2. If nothing matches, the
     * result is 0.
     */
    private fun findCourseIndex(headers: List<String>): Int {
        val precise = headers.indexOfFirst {
            it.contains("课程信息") || it.contains("课程名称") || it.contains("科目名称")
        }
        if (precise >= 0) return precise
        val broad = headers.indexOfFirst { it == "课程" || it == "科目" }
        if (broad >= 0) return broad
        return headers.indexOfFirst {
            (it.contains("课程") || it.contains("科目")) && !it.contains("代码")
        }.takeIf { it >= 0 } ?: 0
    }

    /**
     * The receiver is the header list. indexOfFirst gives -1 when no header matches, and
     * getOrNull(-1) is null; cells that are out of range or blank also become null.
     */
    private fun List<String>.cellValue(
        cells: List<String>,
        includes: String,
        excludes: String? = null,
    ): String? {
        val index = indexOfFirst { header ->
            header.contains(includes) && (excludes == null || !header.contains(excludes))
        }
        return cells.getOrNull(index)?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * A null array yields an empty list; otherwise length and order are kept and each entry is
     * trimmed.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return List(length()) { optString(it).trim() }
    }

    /**
     * The first of finish, fail or cancel wins. onResult runs before destroy, so the view is still
     * attached during the callback.
     */
    private fun finish(result: AcademicLoadResult) {
        if (finished) return
        finished = true
        onResult(result)
        destroy()
    }

    /**
     * Same guard and teardown as finish, but the message is wrapped as NeedLogin or Error.
     */
    private fun fail(message: String, needLogin: Boolean = false) {
        if (finished) return
        finished = true
        onResult(if (needLogin) AcademicLoadResult.NeedLogin(message) else AcademicLoadResult.Error(message))
        destroy()
    }

    /**
     * Marks the reader finished without calling onResult, so pending polls and page callbacks
     * return on their guards.
     */
    fun cancel() {
        finished = true
        destroy()
    }

    /**
     * Nulls webView at the end, so a second call does nothing.
     */
    private fun destroy() {
        webView?.let { view ->
            view.stopLoading()
            // Blanking the page before removal ends the target page's scripts. Its onPageFinished
            // returns at once because finished is already set.
            view.loadUrl("about:blank")
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        webView = null
    }

    companion object {
        /**
         * Polls per cycle before the timeout branch runs.
         */
        private const val MAX_ATTEMPTS = 60
        /**
         * Default gap between polls; login-wall waits use 900 ms instead.
         */
        private const val INTERVAL_MS = 800L

        private const val DESKTOP_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"

        /**
         * Runs inside the page and returns a JSON string; ${'$'} is Kotlin's escape for a literal
         * dollar sign in this raw string. Grade: calls two same-origin APIs through synchronous
         * XHR with credentials; if that yields nothing, it reports needLogin on a login page,
         * otherwise apiFailed. Exam: tries the page's studentExamInfoVms global, then up to two
         * matching tables, then an empty list on a no-data notice, then needLogin, and finally
         * not-ready with a nextUrl. A thrown error returns not-ready, so polling continues.
         */
        private val SCRIPT = """
            (function() {
              var KIND = '__KIND__';
              function clean(s) { return (s || '').replace(/\s+/g, ' ').trim(); }
              function cell(td) { return (td && td.innerText || '').replace(/\r/g, '').trim(); }
              function needLogin() {
                try {
                  if ((location.href || '').indexOf('sso.dlut.edu.cn') >= 0) return true;
                  var text = (document.title || '') + '\n' + (document.body ? document.body.innerText : '');
                  return /统一身份认证|登入页面|用户登录|账号登录/.test(text.slice(0, 1200));
                } catch (e) { return false; }
              }
              function headerCells(table) {
                var headRows = table.querySelectorAll('thead tr');
                var row = headRows.length ? headRows[headRows.length - 1] : null;
                if (!row) {
                  var rows = table.querySelectorAll('tr');
                  row = rows.length ? rows[0] : null;
                }
                return row ? Array.prototype.slice.call(row.cells).map(function(c) { return clean(c.innerText); }) : [];
              }
              function bodyRows(table) {
                var rows = table.querySelectorAll('tbody tr');
                if (rows.length) return Array.prototype.slice.call(rows);
                var all = table.querySelectorAll('tr');
                return all.length > 1 ? Array.prototype.slice.call(all).slice(1) : [];
              }
              function tableData(table) {
                var headers = headerCells(table);
                var rows = [];
                bodyRows(table).forEach(function(tr) {
                  var cells = Array.prototype.slice.call(tr.cells).map(cell);
                  if (!cells.length) return;
                  if (cells.join(' ').indexOf('暂无') >= 0) return;
                  rows.push(cells);
                });
                return {headers: headers, rows: rows};
              }
              function semesters() {
                var select = document.querySelector('select#semester')
                  || document.querySelector('select[name="semester"]')
                  || document.querySelector('select[name="semesterId"]');
                if (!select) return {names: [], selected: '', id: ''};
                var names = Array.prototype.slice.call(select.options)
                  .map(function(o) { return clean(o.text); })
                  .filter(function(t) { return t && t !== '...'; });
                return {
                  names: names,
                  selected: select.options.length ? clean(select.options[select.selectedIndex].text) : '',
                  id: select.value || ''
                };
              }
              function studentId() {
                var m = (location.href || '').match(/\/info\/([0-9]+)/);
                if (m) return m[1];
                var input = document.querySelector('input[name="studentId"], input#studentId');
                if (input && input.value) return String(input.value);
                var html = document.documentElement ? document.documentElement.innerHTML : '';
                var m2 = html.match(/studentId['"]?\s*[:=]\s*['"]?([0-9]+)/);
                return m2 ? m2[1] : '';
              }
              function semesterFor(table) {
                var names = document.querySelectorAll('.semesterName, .semester-name, .semester_name');
                var semester = '';
                Array.prototype.slice.call(names).forEach(function(n) {
                  var text = clean(n.innerText);
                  if (!text) return;
                  try {
                    if (n.compareDocumentPosition(table) & Node.DOCUMENT_POSITION_FOLLOWING) {
                      semester = text;
                    }
                  } catch (e) {}
                });
                return semester;
              }
              function isGradeTable(table) {
                var headers = headerCells(table).join(' ');
                var text = headers || (table.innerText || '').slice(0, 160);
                return /课程|科目/.test(text) && /成绩|绩点|学分/.test(text) && bodyRows(table).length > 0;
              }
              function apiGet(path) {
                try {
                  var xhr = new XMLHttpRequest();
                  xhr.open('GET', path, false);
                  xhr.withCredentials = true;
                  xhr.setRequestHeader('Accept', 'application/json, text/plain, */*');
                  xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
                  xhr.send(null);
                  if (xhr.status >= 200 && xhr.status < 300 && xhr.responseText) {
                    var raw = xhr.responseText.trim();
                    if (raw.charAt(0) !== '{' && raw.charAt(0) !== '[') return null;
                    return JSON.parse(raw);
                  }
                } catch (e) {}
                return null;
              }
              function firstValue(obj, keys) {
                if (!obj) return '';
                for (var i = 0; i < keys.length; i++) {
                  var value = obj[keys[i]];
                  if (value !== undefined && value !== null && value !== '') return value;
                }
                return '';
              }
              function programCourses() {
                var std = apiGet('/student/for-std/student-portrait/getStdInfo?bizTypeAssoc=2&cultivateTypeAssoc=1');
                if (!std) return null;
                var student = std.student || std.data || std.result || std;
                if (student.student) student = student.student;
                var id = firstValue(student, ['id', 'studentId', 'student_id']);
                if (!id) {
                  var m = (location.href || '').match(/\/info\/([0-9]+)/);
                  if (m) id = m[1];
                }
                if (!id) return null;
                var grades = apiGet('/student/for-std/student-portrait/getMyGradesByProgram?studentAssoc=' + encodeURIComponent(String(id)));
                if (!grades) return null;
                var envelope = grades.data || grades.result || grades;
                if (envelope.success === false) return null;
                var model = grades.model || envelope.model || envelope;
                if (!model) return null;
                var modules = model.moduleList || model.module_list;
                var outer = model.outerCourseList || model.outer_course_list;
                if (!modules && !outer) return null;
                modules = modules || [];
                outer = outer || [];
                var out = [];
                function addCourse(course, semester) {
                  if (!course) return;
                  var name = firstValue(course, ['nameZh', 'name', 'courseNameZh', 'courseName', 'course_name']);
                  if (!name) return;
                  var credit = firstValue(course, ['credits', 'credit', 'creditStr']);
                  var score = firstValue(course, ['gradeStr', 'score', 'grade', 'scoreStr']);
                  var point = firstValue(course, ['gp', 'gpa', 'gradePoint']);
                  var type = firstValue(course, ['finalResultType', 'courseType', 'type', 'courseTypeName']);
                  out.push({
                    semester: String(semester || firstValue(course, ['termName', 'semester', 'term', 'semesterName']) || ''),
                    name: String(name),
                    code: String(firstValue(course, ['code', 'courseCode', 'course_code']) || ''),
                    credit: credit === '' ? '' : String(credit),
                    score: score === '' ? '' : String(score),
                    gpa: point === '' ? '' : String(point),
                    type: type === '' ? '' : String(type)
                  });
                }
                modules.forEach(function(module) {
                  var semester = firstValue(module, ['nameZh', 'name', 'termName', 'semester', 'title']);
                  var list = module.allCourseList || module.courseList || module.courses || [];
                  list.forEach(function(course) { addCourse(course, semester); });
                });
                outer.forEach(function(course) { addCourse(course, ''); });
                return out;
              }
              function nextUrl(kind) {
                var base = (kind === 'grade') ? 'grade/sheet' : 'exam-arrange';
                var link = document.querySelector('a[href*="/' + base + '/info/"]');
                if (link && link.href) return link.href;
                var sid = studentId();
                if (!sid) return '';
                var sem = semesters();
                var url = location.origin + '/student/for-std/' + base + '/info/' + sid;
                if (kind === 'exam' && sem.id) url += '?semesterId=' + encodeURIComponent(sem.id);
                return url;
              }

              try {
                var body = document.body ? document.body.innerText : '';
                if (KIND === 'exam' && window.studentExamInfoVms && Array.isArray(window.studentExamInfoVms)) {
                  var sem = semesters();
                  var exams = window.studentExamInfoVms.map(function(r) {
                    var course = r.course || {};
                    var ep = r.examPlace || {};
                    var campus = r.requiredCampus || {};
                    var type = r.examType || {};
                    var place = ep.arrangedExamPlace || r.room || '';
                    if (!place) place = [campus.nameZh || '', r.room || ''].filter(Boolean).join(' ');
                    return {
                      courseName: course.nameZh || course.name || r.courseName || '',
                      courseCode: course.code || '',
                      examTime: r.examTime || r.examTimeStr || '',
                      place: place,
                      seat: r.alphabetSeatNo || r.seatNo || '',
                      type: type.nameZh || '',
                      status: r.examStatusStr || (r.examStatus && (r.examStatus['${'$'}name'] || r.examStatus.nameZh)) || '',
                      remark: r.remark || ''
                    };
                  });
                  return JSON.stringify({
                    ready: true,
                    needLogin: false,
                    semesters: sem.names,
                    selectedSemester: sem.selected,
                    exams: exams
                  });
                }

                if (KIND === 'grade') {
                  // 只认培养方案接口的实时课程；接口不可用时交给原版成绩入口，不回退旧成绩页。
                  var apiCourses = programCourses();
                  if (apiCourses === null) {
                    if (needLogin()) {
                      return JSON.stringify({ready: false, needLogin: true});
                    }
                    return JSON.stringify({
                      ready: true,
                      needLogin: false,
                      api: true,
                      apiFailed: true,
                      courses: []
                    });
                  }
                  return JSON.stringify({
                    ready: true,
                    needLogin: false,
                    api: true,
                    courses: apiCourses
                  });
                }

                var examTables = Array.prototype.slice.call(document.querySelectorAll('table')).filter(function(t) {
                  var text = t.innerText || '';
                  return /考试|考场|课程|时间|地点/.test(text) && t.querySelectorAll('tr').length > 1;
                });
                if (examTables.length) {
                  var sem = semesters();
                  var out = examTables.slice(0, 2).map(function(table) {
                    var data = tableData(table);
                    return {headers: data.headers, rows: data.rows};
                  });
                  return JSON.stringify({
                    ready: true,
                    needLogin: false,
                    semesters: sem.names,
                    selectedSemester: sem.selected,
                    tables: out
                  });
                }
                if (/暂无考试|暂无数据|没有考试/.test(body)) {
                  var sem = semesters();
                  return JSON.stringify({
                    ready: true,
                    needLogin: false,
                    semesters: sem.names,
                    selectedSemester: sem.selected,
                    exams: []
                  });
                }
                if (needLogin()) {
                  return JSON.stringify({ready: false, needLogin: true});
                }
                return JSON.stringify({ready: false, needLogin: false, nextUrl: nextUrl('exam')});
              } catch (e) {
                return JSON.stringify({ready: false, needLogin: false, error: String(e)});
              }
            })();
        """.trimIndent()
    }
}
