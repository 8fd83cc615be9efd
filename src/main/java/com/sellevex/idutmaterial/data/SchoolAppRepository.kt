/*
 * Resolves an official school app entry by querying a remote app directory over HTTP and caching
 * the chosen entry in SharedPreferences. resolve returns a cached entry unless forced; otherwise
 * it gets a verify token from AuthManager and tries a sequence of search queries. Each query goes
 * through fetch, which builds signed GET parameters and parses the JSON list into SchoolAppEntry
 * items. pick then chooses an entry by keyword, and save stores it under the preferences file
 * named by prefsName, which cached later reads. Network and parse failures become an empty list,
 * so the next query is tried.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通过学校应用目录解析官方应用入口。
 * 默认服务体育教学；缓存按 cacheKey 隔离；职责为拉取学校应用目录并按关键词匹配入口。
 */
object SchoolAppRepository {

    private const val BASE_URL = "https://service.m.dlut.edu.cn/whistlenew/index.php"
    private const val PREFS_PREFIX = "official_app_"
    private const val SPORTS_CACHE = "sports_official_app"

    /**
     * Keyword order matters: pick tries keywords in list order, and resolve searches with only the
     * first four and the first two.
     */
    private val SPORTS_KEYWORDS = listOf("体质", "体育", "健身", "校园跑", "运动")

    /** 读取缓存的入口；URL 不以 http 开头时视为无缓存。 */
    fun cached(context: Context, cacheKey: String = SPORTS_CACHE): SchoolAppEntry? {
        val prefs = context.getSharedPreferences(prefsName(cacheKey), Context.MODE_PRIVATE)
        // A missing or non-http URL makes the whole entry count as uncached, even if the other
        // keys were stored.
        val url = prefs.getString(KEY_URL, null)?.takeIf { it.startsWith("http") } ?: return null
        return SchoolAppEntry(
            name = prefs.getString(KEY_NAME, "").orEmpty(),
            type = prefs.getString(KEY_TYPE, "").orEmpty(),
            url = url,
            openWith = prefs.getString(KEY_OPEN_WITH, null),
            appId = prefs.getString(KEY_APP_ID, null),
        )
    }

    /**
     * 解析官方应用入口：先关键词搜索，未命中再全量开放列表兜底。
     * 在 IO 线程执行。
     */
    suspend fun resolve(
        context: Context,
        keywords: List<String> = SPORTS_KEYWORDS,
        cacheKey: String = SPORTS_CACHE,
        force: Boolean = false,
    ): SchoolAppEntry? = withContext(Dispatchers.IO) {
        // Without force, a cached entry is returned with no network call, so a stored entry stays
        // in use until force is passed.
        if (!force) cached(context, cacheKey)?.let { return@withContext it }
        // Without a non-blank verify token, no request is made and null is returned.
        val verify = AuthManager.verify(context)?.takeIf { it.isNotBlank() } ?: return@withContext null

        // With the five default keywords this builds four opening-list searches, two all-list
        // searches, then one listing of up to 100 opening apps, for at most seven queries.
        val queries = buildList {
            keywords.take(4).forEach { add("m=app&a=search&name=${enc(it)}&list_type=opening") }
            keywords.take(2).forEach { add("m=app&a=search&name=${enc(it)}&list_type=all") }
            add("m=app&a=opening&offset=0&limit=100&list_type=opening")
        }
        for (query in queries) {
            // An exception from one query is turned into an empty list, so the loop moves on to
            // the next query.
            val apps = runCatching { fetch(context, query, verify) }.getOrDefault(emptyList())
            val app = pick(apps, keywords) ?: continue
            save(context, app, cacheKey)
            return@withContext app
        }
        null
    }

    private fun fetch(context: Context, query: String, verify: String): List<SchoolAppEntry> {
        // Missing auth values become empty strings, and blank ones are left out of the parameters
        // and headers below.
        val trideskey = AuthManager.skey(context).orEmpty()
        val studentNumber = AuthManager.studentNumber(context).orEmpty()
        val params = buildString {
            append("verify=").append(enc(verify))
            append("&school=dlut&device_type=android&platform=android&uid=0&app_version=3.3.12")
            val aid = AuthManager.userId(context).orEmpty()
            if (aid.isNotBlank()) append("&aid=").append(enc(aid))
            append("&city_id=10&identity=").append(enc(AuthManager.identity(context).orEmpty().ifBlank { "student" }))
            append("&stu_identity=")
            if (studentNumber.isNotBlank()) append("&student_number=").append(enc(studentNumber))
        }
        val url = "$BASE_URL?$query&$params"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "GET"
            connectTimeout = 7000
            readTimeout = 8000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Android/${Build.VERSION.RELEASE}")
            if (trideskey.isNotBlank()) {
                setRequestProperty("Cookie", "whistlekey=$trideskey")
                setRequestProperty("trideskey", trideskey)
            }
        }
        // Signing uses only the part of the URL after '?'. It runs after the headers are set and
        // before responseCode sends the request.
        WhistleSigner.apply(conn, url.substringAfter('?'))
        return try {
            if (conn.responseCode !in 200..299) return emptyList()
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(body)
            // Server time is updated before the ret and errcode checks, so it is also updated when
            // the call reports an error.
            WhistleSigner.updateServerTime(json)
            if (json.has("ret") && json.optInt("ret", 0) != 0) return emptyList()
            if (json.has("errcode") && json.optInt("errcode", 0) != 0) return emptyList()
            // A response without a data object is read from its top level, and the list may sit
            // under any of three keys; if none is present, the result is empty.
            val data = json.optJSONObject("data") ?: json
            val arr: JSONArray = data.optJSONArray("list_data")
                ?: data.optJSONArray("list")
                ?: data.optJSONArray("apps")
                ?: JSONArray()
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val name = item.optString("app_name").ifBlank { item.optString("name") }.trim()
                    val appUrl = item.optString("url").ifBlank { item.optString("card_url") }.trim()
                    // Items with no name, or with a URL that does not start with http, are dropped
                    // here.
                    if (name.isBlank() || !appUrl.startsWith("http")) continue
                    add(
                        SchoolAppEntry(
                            name = name,
                            type = item.optString("type").trim(),
                            url = appUrl,
                            openWith = item.optString("open_with").takeIf { it.isNotBlank() },
                            appId = item.optString("app_id").takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** 优先精确名称匹配，其次包含关键词；保证返回条目 URL 可用。 */
    private fun pick(apps: List<SchoolAppEntry>, keywords: List<String>): SchoolAppEntry? {
        // Exact name matches for every keyword are tried before any substring match. For example,
        // with keywords [体质, 体育], an app named 体育 wins over one named 体质测试.
        for (keyword in keywords) {
            apps.firstOrNull { it.name == keyword && it.url.startsWith("http") }?.let { return it }
        }
        for (keyword in keywords) {
            apps.firstOrNull { it.name.contains(keyword) && it.url.startsWith("http") }?.let { return it }
        }
        return null
    }

    private fun save(context: Context, app: SchoolAppEntry, cacheKey: String) {
        context.getSharedPreferences(prefsName(cacheKey), Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_NAME, app.name)
            .putString(KEY_TYPE, app.type)
            .putString(KEY_URL, app.url)
            .putString(KEY_OPEN_WITH, app.openWith)
            .putString(KEY_APP_ID, app.appId)
            .apply()
    }

    /**
     * The sports cache keeps its bare name while other keys get the prefix, so cached and save
     * must both resolve names through here.
     */
    private fun prefsName(cacheKey: String): String =
        if (cacheKey == SPORTS_CACHE) SPORTS_CACHE else "$PREFS_PREFIX$cacheKey"

    /**
     * Encodes as form data, so spaces become '+'.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    private const val KEY_NAME = "name"
    private const val KEY_TYPE = "type"
    private const val KEY_URL = "url"
    private const val KEY_OPEN_WITH = "open_with"
    private const val KEY_APP_ID = "app_id"
}
