/*
 * commonParams reads the stored account fields from AuthManager, and call sends any parameter map
 * to a whistle address and hands back the status and body. In call, the parameters are
 * form-encoded once, and that one string is the GET query or the POST body. The string is also
 * what WhistleSigner signs, and signing has to run before the body is written or the status is
 * read. Each reply body is passed to WhistleSigner.updateServerTime, so later signatures use the
 * server's clock. Any exception is turned into code -1 rather than thrown.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 校园服务（whistle）请求：带上登录态与签名，把参数以表单 POST（或 GET 查询串）发出。
 */
object WhistleHttp {
    /** code is the HTTP status, or -1 when no answer arrived. */
    data class Response(val code: Int, val body: String)

    /** 每个请求都带的账号参数，与 MessageRepository.buildUrl 发出的一致。 */
    fun commonParams(context: Context): LinkedHashMap<String, String> = linkedMapOf<String, String>().apply {
        /**
         * The fixed values come first; the account values below come from AuthManager on each
         * call.
         */
        put("school", "dlut")
        put("device_type", "android")
        put("platform", "android")
        put("uid", "0")
        put("app_version", "3.3.12")
        /**
         * Keys with no stored value are left out rather than sent empty.
         */
        AuthManager.userId(context)?.let { put("aid", it) }
        put("city_id", "10")
        /**
         * identity is always sent, with "student" when none is stored.
         */
        put("identity", AuthManager.identity(context) ?: "student")
        AuthManager.studentNumber(context)?.let { put("student_number", it) }
        AuthManager.verify(context)?.let { put("verify", it) }
    }

    /**
     * Blocks on the network, so callers pick the thread, as WhistleAuth.login does with the IO
     * dispatcher.
     */
    fun call(
        context: Context,
        url: String,
        params: Map<String, String>,
        method: String = "POST",
        headers: Map<String, String> = emptyMap(),
    ): Response {
        // The pairs are joined in the map's iteration order, and that order matters because the
        // signature covers this exact string.
        val query = params.entries.joinToString("&") { (key, value) -> "${enc(key)}=${enc(value)}" }
        // For GET, e.g. url "…/index.php?x=1" with query "m=user" gives "…/index.php?x=1&m=user";
        // POST keeps url unchanged and sends the query as the body.
        val target = if (method == "GET" && query.isNotEmpty()) url + (if ('?' in url) "&" else "?") + query else url
        // With no stored skey this is empty, so neither the trideskey header nor the fallback
        // cookie is sent.
        val skey = AuthManager.skey(context).orEmpty()
        // The page's own cookies for this address go along; the stored skey stands in when there are none.
        val cookie = CookieManager.getInstance().getCookie(url)
            ?: if (skey.isNotBlank()) "whistlekey=$skey" else null
        return try {
            val connection = (URL(target).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8_000
                readTimeout = 10_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Android/${Build.VERSION.RELEASE}")
                if (cookie != null) setRequestProperty("Cookie", cookie)
                if (skey.isNotBlank()) setRequestProperty("trideskey", skey)
                for ((key, value) in headers) setRequestProperty(key, value)
                // For GET everything after the first '?' of target is signed, including parameters
                // already in url; for POST the body string is signed.
                WhistleSigner.apply(this, if (method == "GET") target.substringAfter('?', "") else query)
            }
            try {
                if (method == "POST") {
                    // doOutput is set only for POST, so a GET request never opens an output
                    // stream.
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    connection.outputStream.use { it.write(query.toByteArray(Charsets.UTF_8)) }
                }
                // Reading responseCode is what sends the request, so every header has to be set
                // before this line.
                val code = connection.responseCode
                // Error answers carry their reason in the body too, so it is read either way.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                // errorStream can be null, e.g. when there is no body; the body then reads as an
                // empty string.
                val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // Bodies that are not JSON are ignored here; error replies that carry a time field
                // still adjust the clock offset.
                runCatching { WhistleSigner.updateServerTime(JSONObject(body)) }
                Response(code, body)
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            // Timeouts, bad addresses and I/O errors all end up here, so callers test for -1
            // instead of catching anything.
            Response(-1, "")
        }
    }

    /**
     * Form encoding in UTF-8, so a space becomes "+" and Chinese text becomes %-escaped bytes.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
