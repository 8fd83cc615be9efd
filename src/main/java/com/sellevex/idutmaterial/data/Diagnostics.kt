/*
 * Keeps the debug-mode switch, a rolling event log and the last service entry in one private
 * SharedPreferences file, and builds a text report from them for copying. log and logPageOpened
 * append to the event list, while recordEntry overwrites a single summary. snapshot reads the
 * stored events, login state from AuthManager and cookie names from the WebView CookieManager. For
 * skey, verify, tgtinfo and pword it prints only whether each one is set, never the value. Writes
 * use apply, so they are asynchronous, but later reads in the same process already see them.
 */
package com.sellevex.idutmaterial.data

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 诊断开关与最近事件。不持有 Activity 引用（只存字符串与时间戳）。 */
object Diagnostics {
    private const val PREFS = "idut_diag"
    private const val KEY_ENABLED = "debug_mode"
    private const val KEY_LAST_ENTRY = "last_entry"
    private const val KEY_EVENTS = "events"
    private const val MAX_EVENTS = 30
    private val SENSITIVE_PARAMS = setOf("ticket", "token", "verify", "pword", "skey", "password", "castgc")

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * A new formatter is built on each call, and the pattern has no year, giving output such as
     * 03-05 14:07:09.
     */
    private fun time(now: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date(now))

    /** 记一条事件，只保留最近 MAX_EVENTS 条。 */
    fun log(context: Context, message: String) {
        // Reads the newline-joined list, drops blank lines, keeps the last 29 and appends the new
        // event, so at most 30 remain and the oldest one falls off. A message containing newlines
        // is stored as several lines, and each of them counts toward the cap.
        val p = prefs(context)
        val list = (p.getString(KEY_EVENTS, "") ?: "")
            .lines().filter { it.isNotBlank() }.takeLast(MAX_EVENTS - 1) + "${time()}  $message"
        p.edit().putString(KEY_EVENTS, list.joinToString("\n")).apply()
    }

    /** 记录最近一次服务入口。 */
    fun recordEntry(context: Context, name: String, type: String, url: String, openWith: String?) {
        // host is null for a URL without an authority, and the template then prints null. The
        // verify flag is a plain substring test, so any URL containing verify= or token= sets it
        // true.
        val host = Uri.parse(url).host
        val summary = "「$name」type=${type.ifBlank { "无" }} 域名=$host " +
            "open_with=${openWith ?: "无"} 带verify=${url.contains("verify=") || url.contains("token=")}"
        prefs(context).edit().putString(KEY_LAST_ENTRY, "${time()}  $summary").apply()
    }

    fun lastEntry(context: Context): String? = prefs(context).getString(KEY_LAST_ENTRY, null)

    /**
     * With debug mode on, logs the page's own Diagnosable block (and an optional note) as it
     * opens, so a later report shows the state the page started from. Off, nothing runs.
     */
    fun logPageOpened(activity: Activity, note: String?) {
        if (!enabled(activity)) return
        val block = (activity as? Diagnosable)?.diagBlock() ?: return
        // One line, so the block counts as a single event.
        log(activity, "${activity.javaClass.simpleName} 打开${note?.let { " $it" }.orEmpty()}：${block.replace('\n', '；')}")
    }

    /** 脱敏：只保留 路径 + 参数名，丢弃 ticket=/token=/verify= 等敏感值。 */
    fun safeUrl(url: String?): String {
        // Null, empty or whitespace-only input returns the no-value marker without parsing.
        if (url.isNullOrBlank()) return "无"
        return try {
            val u = Uri.parse(url)
            buildString {
                append(u.scheme).append("://").append(u.host).append(u.path ?: "")
                val names = u.queryParameterNames
                if (names.isNotEmpty()) append("?").append(names.sorted().joinToString("&"))
                u.fragment?.let { append("#").append(it.substringBefore('?')) }
            }
        } catch (_: Exception) { "无法解析" }
    }

    /**
     * Counts whole minutes by integer division, so a save 150000 ms ago shows as 2. A zero or
     * negative timestamp means nothing was saved.
     */
    private fun ageMinutes(savedAt: Long): String =
        if (savedAt <= 0) "无记录" else "${(System.currentTimeMillis() - savedAt) / 60000}分钟前"

    private fun cookieNames(url: String): String {
        val cookies = CookieManager.getInstance().getCookie(url) ?: ""
        if (cookies.isBlank()) return "无"
        // Keeps only the part before each '=', so "a=1; b=2" gives "a, b".
        return cookies.split(';').map { it.trim().substringBefore('=') }.joinToString(", ")
    }

    /** 组装可一键复制的诊断快照。activity 可选：传了就带上页面名与它的 Diagnosable 信息。 */
    fun snapshot(context: Context, activity: Activity?): String {
        val sb = StringBuilder()
        sb.appendLine("My大工 1.7.32 (10732)")
        sb.appendLine("Android ${Build.VERSION.RELEASE}，WebView ${WebView.getCurrentWebViewPackage()?.versionName ?: "未知"}")
        sb.appendLine("时间 ${time()}")
        sb.appendLine("页面 ${activity?.javaClass?.simpleName ?: "无"}")
        sb.appendLine()
        // The login mode is inferred only from whether a non-blank skey is stored.
        sb.appendLine("登录方式：${if (!AuthManager.skey(context).isNullOrBlank()) "账号登录" else "网页登录"}")
        sb.appendLine("skey：${if (!AuthManager.skey(context).isNullOrBlank()) "有" else "无"}，" +
            "${ageMinutes(AuthManager.skeySavedAt(context))}拿到，有效期${AuthManager.skeyExpiresHours(context)}h")
        sb.appendLine("skey续期：${AuthManager.skeyRefreshStatus(context)}")
        sb.appendLine("verify：${if (!AuthManager.verify(context).isNullOrBlank()) "有" else "无"}")
        sb.appendLine("tgtinfo：${if (!AuthManager.tgtJson(context).isNullOrBlank()) "有，" + ageMinutes(AuthManager.tgtSavedAt(context)) + "拿到" else "无"}")
        sb.appendLine("pword：${if (!AuthManager.pword(context).isNullOrBlank()) "有" else "无"}")
        sb.appendLine("CAS Cookie：${cookieNames("https://sso.dlut.edu.cn/cas/login")}")
        sb.appendLine("service.m Cookie：${cookieNames("https://service.m.dlut.edu.cn/")}")
        sb.appendLine("webvpn Cookie：${cookieNames("https://webvpn.dlut.edu.cn/")}")
        // 当前页面的细节：只有 Activity 实现了 Diagnosable 才读得到
        val diag = (activity as? Diagnosable)?.diagBlock()
        if (diag != null) {
            sb.appendLine()
            sb.appendLine("--- 当前页面 ---")
            sb.append(diag)
        }
        // Events are printed in stored order, oldest first, as the same newline-joined text that
        // log writes.
        val events = (prefs(context).getString(KEY_EVENTS, "") ?: "").takeIf { it.isNotBlank() }
        if (events != null) {
            sb.appendLine()
            sb.appendLine("--- 最近事件 ---")
            sb.appendLine(events)
        }
        return sb.toString()
    }
}
