/*
 * Fetches a campus card balance over HTTP and keeps the last good value in SharedPreferences. load
 * adds a URL-encoded verify token from AuthManager when one exists. It then calls request, which
 * follows redirects by hand and sends the WebView cookies on every hop, and hands the body to
 * parseLightapp. A parsed balance is cached for cached to read back later. A failure becomes
 * NeedLogin when there was no token, and Error with the collected debug log otherwise. The network
 * calls block, so load must run off the main thread.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object CardRepository {
    private const val LIGHTAPP_URL = "https://lightapp.m.dlut.edu.cn/api/library/library/ecard"
    private const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36"

    /**
     * lastTime is null for cached values and when no known time field is filled; source labels
     * where the value came from.
     */
    data class CardInfo(val balance: String, val lastTime: String?, val source: String)

    sealed class Result {
        data class Ok(val info: CardInfo) : Result()
        data class NeedLogin(val message: String) : Result()
        /**
         * load never sets needLogin, so it stays false on every Error it returns.
         */
        data class Error(val message: String, val debug: String, val needLogin: Boolean = false) : Result()
    }

    /** 返回上次缓存的余额；没有缓存或为空白时返回 null。 */
    fun cached(context: Context): CardInfo? {
        val balance = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE)
            .getString(CACHE_BALANCE, null)
            ?.takeIf { it.isNotBlank() }
            ?: return null
        return CardInfo(balance, null, "上次同步")
    }

    fun load(context: Context): Result {
        val debug = StringBuilder()
        val verify = AuthManager.verify(context)
        if (verify.isNullOrBlank()) {
            debug.appendLine("本机没有 verify：先尝试仅带 whistlekey Cookie 的 lightapp 请求")
        }
        val path = if (verify.isNullOrBlank()) LIGHTAPP_URL else "$LIGHTAPP_URL?verify=${URLEncoder.encode(verify, "UTF-8")}"
        val response = request(path, debug)
        // A network failure arrives as code -1, and an unresolved redirect as its 3xx code; both
        // take the else branch.
        when (response.code) {
            in 200..299 -> {
                val parsed = parseLightapp(response.body)
                if (parsed != null) {
                    remember(context, parsed); return Result.Ok(parsed)
                }
                debug.appendLine("lightapp 返回了，但没有解析到余额"); debug.appendLine(response.body.take(180))
            }
            else -> debug.appendLine("lightapp HTTP ${response.code}")
        }
        // The debug log is dropped on this path and only reaches the caller through Error.
        return if (verify.isNullOrBlank()) Result.NeedLogin("当前是网页登录态，原生接口需要 verify。正在尝试从官方玉兰卡网页同步余额…")
        else Result.Error("没有读到余额。可能是学校接口临时不可用，请稍后重试。", debug.toString())
    }

    private fun remember(context: Context, info: CardInfo) {
        cache(context, info.balance)
    }

    /** 持久化余额；空白值不写入。 */
    fun cache(context: Context, balance: String) {
        if (balance.isBlank()) return
        context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().putString(CACHE_BALANCE, balance).apply()
    }

    private fun parseLightapp(body: String): CardInfo? {
        val root = try { JSONObject(body) } catch (_: Exception) { return null }
        // A missing errcode counts as 0, so only an explicit nonzero value rejects the body.
        if (root.optInt("errcode", 0) != 0) return null
        val data = root.opt("data") ?: return null
        val items = when (data) {
            is JSONArray -> (0 until data.length()).mapNotNull { data.optJSONObject(it) }
            is JSONObject -> listOf(data)
            else -> emptyList()
        }
        if (items.isEmpty()) return null
        // 优先取标题含「余额」或「玉兰」的条目，否则取第一条
        val e = items.firstOrNull { it.optString("title").contains("余额") || it.optString("title").contains("玉兰") } ?: items.first()
        val balance = cleanMoney(e.optString("value"))
        if (balance.isBlank()) return null
        val last = listOf("last_time", "lastTime", "update_time", "time").map { e.optString(it) }.firstOrNull { it.isNotBlank() }
        return CardInfo(balance, last, "玉兰卡接口")
    }

    /**
     * Strips quotes, currency signs, the unit and thousands separators, then keeps the first
     * number with at most two decimals; for example "¥1,234.567元" becomes "1234.567" and then
     * "1234.56". Text with no digits gives "", which callers treat as no balance.
     */
    private fun cleanMoney(raw: String): String =
        raw.replace("\"", "").replace("'", "").replace("¥", "").replace("￥", "").replace("元", "").replace(",", "").trim()
            .let { Regex("-?\\d+(?:\\.\\d{1,2})?").find(it)?.value ?: "" }

    /** 手动跟随重定向（最多 6 跳），每一跳都带上 WebView 中该地址的 Cookie。 */
    private fun request(url: String, debug: StringBuilder): Response {
        var currentUrl = url
        var previousUrl = currentUrl
        var hops = 0
        var code = -1
        // hops counts only the redirects that were followed, so at most 6 redirects are taken
        // before the loop gives up.
        while (hops < 6) {
            val connection = URL(currentUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            // Redirects are followed by hand so that each new URL gets its own cookie lookup
            // below.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", UA)
            connection.setRequestProperty("Accept", "application/json, text/html;q=0.9,*/*;q=0.8")
            connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
            connection.setRequestProperty("Referer", "https://card.m.dlut.edu.cn/")
            CookieManager.getInstance().getCookie(currentUrl)
                ?.takeIf { it.isNotBlank() }
                ?.let { connection.setRequestProperty("Cookie", it) }
            code = try {
                connection.responseCode
            } catch (e: Exception) {
                connection.disconnect()
                debug.appendLine("请求失败 ${redact(currentUrl)}：${(e.message ?: "").take(100)}")
                // -1 marks a connection failure; the body is left empty.
                return Response(-1, "", currentUrl)
            }
            debug.appendLine("GET ${redact(currentUrl)} -> $code")
            if (code in 300..399) {
                val location = connection.getHeaderField("Location")
                connection.disconnect()
                if (!location.isNullOrBlank()) {
                    // A relative Location is resolved against the current URL; an unparsable one
                    // ends the loop with the 3xx code and an empty body.
                    val next = try { URL(URL(currentUrl), location).toString() } catch (_: Exception) { null }
                    if (next != null) {
                        hops++
                        previousUrl = currentUrl
                        currentUrl = next
                        continue
                    }
                }
                return Response(code, "", currentUrl)
            }
            var body = ""
            try {
                // errorStream can be null for error codes, which leaves body as "".
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                if (text != null) body = text
            } catch (e: Exception) {
                debug.appendLine("读取响应失败：${(e.message ?: "").take(100)}")
            }
            connection.disconnect()
            return Response(code, body, currentUrl)
        }
        // Reached only after six redirects. code is then the last 3xx, and previousUrl is the URL
        // that sent that redirect, not its unrequested target.
        return Response(code, "", previousUrl)
    }

    /**
     * Drops the whole query string, not only verify: "a?x=1&verify=t" becomes "a?verify=***".
     */
    private fun redact(url: String): String = if (url.contains("verify=")) url.substringBefore("?") + "?verify=***" else url
    private const val CACHE = "card_balance_cache"
    private const val CACHE_BALANCE = "balance"
    private data class Response(val code: Int, val body: String, val finalUrl: String)
}
