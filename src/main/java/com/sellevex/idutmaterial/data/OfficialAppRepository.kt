/*
 * Fetches a paged list of service entries from a remote endpoint and keeps the last successful
 * list in a JSON file in app storage. load returns the cached copy unless forced. Otherwise it
 * needs at least one credential, probes QUERY_VARIANTS on the first page until one returns
 * entries, and then pages with that variant until a stop condition holds. fetchPage builds the
 * signed GET request, parses the response envelope and turns failures into NeedLoginException or
 * VariantFailedException so that load can pick a message. readCache and saveCache share the same
 * JSON field names, so a saved list reads back in the same shape.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 读取学校下发的原版服务列表，并缓存在本地文件中。
 */
object OfficialAppRepository {
    private const val BASE_URL = "https://service.m.dlut.edu.cn/whistlenew/index.php"
    /**
     * MAX_PAGES limits loop iterations, not requests: the first iteration can send up to four
     * requests while it probes the variants.
     */
    private const val PAGE_SIZE = 45
    private const val MAX_PAGES = 10
    /**
     * The file lives in filesDir, and saveCache writes a ".tmp" sibling of it first.
     */
    private const val CACHE_FILE = "official_all_services_v2.json"

    private data class QueryVariant(val listType: String, val filters: String)

    /**
     * The variants are tried in list order, and the first one whose first page has entries is kept
     * for every later page.
     */
    private val QUERY_VARIANTS = listOf(
        QueryVariant("opening", "&type=popularity&category=all"),
        QueryVariant("opening", "&type=time&category=all"),
        QueryVariant("opening", ""),
        QueryVariant("all", "&type=popularity&category=all"),
    )

    /**
     * With force false, any readable cache is returned with the from-cache flag true and its
     * stored timestamp, and no network call is made.
     */
    suspend fun load(context: Context, force: Boolean = false): OfficialAppResult = withContext(Dispatchers.IO) {
        if (!force) readCache(context)?.let { cached ->
            return@withContext OfficialAppResult.Ok(cached.entries, true, cached.savedAt)
        }
        /**
         * A blank verify or skey counts as absent. The skey here only gates the request, because
         * fetchPage reads it again for each page.
         */
        val verify = AuthManager.verify(context)?.takeIf { it.isNotBlank() }
        val skey = AuthManager.skey(context)?.takeIf { it.isNotBlank() }
        val webCookie = webCookie()
        if (verify == null && skey == null && webCookie.isBlank()) {
            // The boolean is true for the two login-related failures and false for the others.
            return@withContext OfficialAppResult.Failure("请先登录，再查看学校下发的原版服务列表。", true)
        }

        val entries = mutableListOf<OfficialAppEntry>()
        var activeVariant: QueryVariant? = null
        /**
         * previousPageKey starts null, so the first page can never be judged a repeat.
         */
        var previousPageKey: String? = null
        var offset = 0
        for (pageIndex in 0 until MAX_PAGES) {
            val page = try {
                if (activeVariant == null) {
                    // Try each query variant until one returns a non-empty page.
                    var accepted: Page? = null
                    for (variant in QUERY_VARIANTS) {
                        val candidate = try {
                            fetchPage(context, verify, offset, variant)
                        } catch (e: VariantFailedException) {
                            // Only VariantFailedException moves on to the next variant. A
                            // NeedLoginException or network error on any variant escapes to the
                            // outer catches and ends the load.
                            continue
                        }
                        if (candidate.entries.isNotEmpty()) {
                            activeVariant = variant
                            accepted = candidate
                            break
                        }
                    }
                    // If every variant fails or returns an empty page, the load fails with no
                    // entries collected.
                    accepted ?: return@withContext OfficialAppResult.Failure(
                        "服务端没有接受原版列表请求，请稍后重试或重新登录。",
                        false,
                    )
                } else {
                    fetchPage(context, verify, offset, activeVariant)
                }
            } catch (e: NeedLoginException) {
                return@withContext OfficialAppResult.Failure(
                    "当前登录态拿不到原版服务列表，请退出后使用账号密码重新登录。",
                    true,
                )
            } catch (e: Exception) {
                return@withContext OfficialAppResult.Failure("服务列表暂时拉取不到，请检查网络后重试。", false)
            }
            // Stop when the server repeats the previous page.
            val pageKey = page.entries.take(3).joinToString("|") { "${it.appId}:${it.name}:${it.url}" }
            if (pageKey == previousPageKey) break
            if (page.entries.isNotEmpty()) entries.addAll(page.entries)
            // With PAGE_SIZE 45 and total 100, the offsets are 0 (45 entries, 45 < 100), 45 (90 <
            // 100) and 90 (10 entries, 100 >= 100), and the loop stops. When total is missing
            // (-1), only an empty page, a short page, a repeat or MAX_PAGES ends the loop.
            if (page.entries.isEmpty() || page.total > 0 && page.entries.size + offset >= page.total || page.entries.size < PAGE_SIZE) break
            offset += PAGE_SIZE
            previousPageKey = pageKey
        }

        /**
         * The cache is written only when at least one entry was collected, so a failed load leaves
         * the previous cache in place.
         */
        if (entries.isEmpty()) return@withContext OfficialAppResult.Failure("学校服务端这次没有返回服务列表，请稍后重试。", false)
        val savedAt = System.currentTimeMillis()
        saveCache(context, entries, savedAt)
        OfficialAppResult.Ok(entries, false, savedAt)
    }

    private data class Page(val entries: List<OfficialAppEntry>, val total: Int)
    private class NeedLoginException : Exception()
    private class VariantFailedException : Exception()

    private fun fetchPage(context: Context, verify: String?, offset: Int, variant: QueryVariant): Page {
        /**
         * The variant's filters string is appended unencoded. It is either empty or starts with
         * '&'.
         */
        val apiQuery = "m=app&a=opening&offset=$offset&limit=$PAGE_SIZE&list_type=${variant.listType}${variant.filters}"
        val fixed = buildString {
            if (!verify.isNullOrBlank()) append("verify=").append(enc(verify)).append('&')
            append("school=dlut&device_type=android&platform=android&uid=0&app_version=3.3.12")
            AuthManager.userId(context)?.takeIf { it.isNotBlank() }?.let { append("&aid=").append(enc(it)) }
            // identity falls back to "student" when it is missing or blank, and stu_identity is
            // always sent empty.
            append("&city_id=10&identity=").append(enc(AuthManager.identity(context).orEmpty().ifBlank { "student" }))
            append("&stu_identity=")
            AuthManager.studentNumber(context)?.takeIf { it.isNotBlank() }?.let { append("&student_number=").append(enc(it)) }
        }
        val url = "$BASE_URL?$apiQuery&$fixed"
        val skey = AuthManager.skey(context).orEmpty()
        /**
         * A non-blank skey is sent as a whistlekey cookie and as a trideskey header. Without it,
         * the WebView cookies for BASE_URL are sent instead.
         */
        val cookie = if (skey.isNotBlank()) "whistlekey=$skey" else webCookie()
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Android/${Build.VERSION.RELEASE}")
            if (cookie.isNotBlank()) setRequestProperty("Cookie", cookie)
            if (skey.isNotBlank()) setRequestProperty("trideskey", skey)
        }
        /**
         * Signing happens before responseCode is read, because reading it is what opens the
         * connection and sends the headers.
         */
        WhistleSigner.apply(conn, url.substringAfter('?'))
        try {
            val status = conn.responseCode
            // 401 and 403 mean a login problem. Any other non-2xx status ends up in load's generic
            // network failure.
            if (status == 401 || status == 403) throw NeedLoginException()
            if (status !in 200..299) throw IllegalStateException()
            val raw = conn.inputStream.bufferedReader().use { it.readText() }
            val envelope = JSONObject(raw)
            // The server time is passed on before the errcode checks, so error envelopes also
            // update it.
            WhistleSigner.updateServerTime(envelope)
            val errcode = envelope.optInt("errcode", 0)
            val errmsg = envelope.optString("errmsg").orEmpty()
            if (errcode != 0) {
                // Error code 10000 or 10001, or an errmsg that mentions "verify", means a login
                // problem. Every other nonzero errcode rejects only this variant.
                if (errcode in 10000..10001 || errmsg.contains("verify", ignoreCase = true)) throw NeedLoginException()
                throw VariantFailedException()
            }
            if (envelope.has("ret") && envelope.optInt("ret", 0) != 0) throw VariantFailedException()
            // When there is no "data" object, the list and total are read from the top-level
            // envelope.
            val data = envelope.optJSONObject("data") ?: envelope
            val arr = data.optJSONArray("list_data") ?: data.optJSONArray("list") ?: data.optJSONArray("apps") ?: JSONArray()
            // A total of -1 means none was reported, and load's total check then does not apply.
            val total = data.optInt("total", -1)
            val list = buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    // app_name is used first and name second. Items with neither are skipped.
                    val name = item.optString("app_name").ifBlank { item.optString("name") }.trim()
                    if (name.isBlank()) continue
                    add(
                        OfficialAppEntry(
                            item.optString("app_id").trim(),
                            name,
                            item.optString("type").trim(),
                            item.optString("url").ifBlank { item.optString("card_url") }.trim(),
                            item.optString("open_with").takeIf { it.isNotBlank() },
                            normalizeIcon(item.optString("icon")),
                            item.optString("category").takeIf { it.isNotBlank() },
                            item.optString("describe").trim(),
                        ),
                    )
                }
            }
            return Page(list, total)
        } finally {
            conn.disconnect()
        }
    }

    private data class Cache(val entries: List<OfficialAppEntry>, val savedAt: Long)

    /**
     * Any read or parse error becomes null, which load treats as a cache miss.
     */
    private fun readCache(context: Context): Cache? = runCatching {
        val file = File(context.filesDir, CACHE_FILE).takeIf(File::exists) ?: return null
        val root = JSONObject(file.readText(Charsets.UTF_8))
        val arr = root.optJSONArray("entries") ?: return null
        val entries = buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isBlank()) continue
                add(OfficialAppEntry(
                    obj.optString("app_id").trim(), name, obj.optString("type").trim(), obj.optString("url").trim(),
                    obj.optString("open_with").takeIf { it.isNotBlank() }, normalizeIcon(obj.optString("icon")),
                    obj.optString("category").takeIf { it.isNotBlank() }, obj.optString("describe").trim(),
                ))
            }
        }
        /**
         * A file with no named entries counts as no cache. A missing saved_at becomes 0.
         */
        if (entries.isEmpty()) null else Cache(entries, root.optLong("saved_at", 0))
    }.getOrNull()

    /**
     * Errors are swallowed, so a failed write leaves load's result unchanged.
     */
    private fun saveCache(context: Context, entries: List<OfficialAppEntry>, savedAt: Long) {
        runCatching {
            val arr = JSONArray()
            // Null fields such as openWith put with a null value leave the key out of the JSON.
            // optString then reads them back as empty, and readCache maps empty back to null.
            entries.forEach { e -> arr.put(JSONObject().put("app_id", e.appId).put("name", e.name).put("type", e.type).put("url", e.url).put("open_with", e.openWith).put("icon", e.icon).put("category", e.category).put("describe", e.description)) }
            val root = JSONObject().put("saved_at", savedAt).put("entries", arr)
            val target = File(context.filesDir, CACHE_FILE)
            val temp = File(context.filesDir, "$CACHE_FILE.tmp")
            // The whole JSON is written to the temp file before the existing target is deleted and
            // replaced by renaming.
            temp.writeText(root.toString(), Charsets.UTF_8)
            if (target.exists()) target.delete()
            temp.renameTo(target)
        }
    }

    private fun normalizeIcon(raw: String): String? {
        val icon = raw.trim()
        if (icon.isBlank()) return null
        if (icon.startsWith("http://") || icon.startsWith("https://")) return icon
        if (icon.startsWith("//")) return "https:$icon"
        return "https://store.m.dlut.edu.cn/${icon.trimStart('/')}"
    }

    /**
     * Any failure reading WebView cookies yields an empty string, which load treats as having no
     * web session.
     */
    private fun webCookie(): String = runCatching { CookieManager.getInstance().getCookie(BASE_URL).orEmpty() }.getOrDefault("")
    /**
     * This is URL form encoding in UTF-8, so a space becomes '+'.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
