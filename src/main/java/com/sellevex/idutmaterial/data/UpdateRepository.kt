/*
 * Finds the newest published release of the repository and decides whether it is newer than the
 * running version. check runs fetchLatest on the IO dispatcher. fetchLatest first tries the
 * releases JSON API through each prefix in API_MIRRORS, then the releases Atom feed through
 * ATOM_MIRRORS, and returns the first usable result. Both paths build URLs by prepending a mirror
 * prefix and fetch them through requestText. They reduce tags to numeric strings with
 * normalizeVersion, which compareVersions then orders part by part.
 */
package com.sellevex.idutmaterial.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateRepository {
    const val REPO = "exampledev/my-dut"
    private const val LATEST_API = "https://api.github.com/repos/$REPO/releases/latest"
    private const val RELEASES_ATOM = "https://github.com/$REPO/releases.atom"
    private const val LATEST_ASSET = "https://github.com/$REPO/releases/latest/download/MyDUT.apk"

    /**
     * An empty prefix requests the URL directly, so the API is tried direct first and through
     * mirrors afterwards.
     */
    private val API_MIRRORS = listOf(
        "",
        "https://gh-proxy.com/",
        "https://gh-proxy.org/",
    )

    /**
     * The feed order is reversed: both mirror prefixes are tried before the direct request.
     */
    private val ATOM_MIRRORS = listOf(
        "https://gh-proxy.com/",
        "https://gh-proxy.org/",
        "",
    )

    /**
     * Prefixes offered to callers for building download URLs with mirrorUrl, tried in this order.
     */
    val downloadMirrors = listOf(
        "https://gh-proxy.org/",
        "https://ghfast.top/",
        "https://gh-proxy.com/",
        "https://ghproxy.net/",
    )

    /**
     * Any exception from fetchLatest becomes a Failure with a fixed message. A null result means
     * no source gave a release and none threw. A release is Available only when strictly newer, so
     * equal or unparseable versions give NoUpdate.
     */
    suspend fun check(currentVersion: String): UpdateCheckResult = withContext(Dispatchers.IO) {
        val release = try {
            fetchLatest()
        } catch (e: Exception) {
            return@withContext UpdateCheckResult.Failure("检查更新失败，请检查网络后重试。")
        }
        if (release == null) return@withContext UpdateCheckResult.NoUpdate(null)
        if (compareVersions(release.version, currentVersion) <= 0) {
            UpdateCheckResult.NoUpdate(release.version)
        } else {
            UpdateCheckResult.Available(
                UpdateInfo(
                    release.tagName,
                    release.version,
                    release.notes,
                    release.assetUrl,
                )
            )
        }
    }

    internal fun fetchLatest(): LatestRelease? {
        var lastError: Exception? = null

        for (mirror in API_MIRRORS) {
            val url = mirrorUrl(mirror, LATEST_API)
            try {
                // A non-2xx status yields null, which skips to the next mirror without recording
                // an error.
                val text = requestText(url, accept = "application/vnd.github+json") ?: continue
                val json = JSONObject(text)
                val tag = json.optString("tag_name").trim()
                if (tag.isBlank()) continue
                val version = normalizeVersion(tag)
                if (version.isBlank()) continue
                val notes = json.optString("body").trim()
                val assets = json.optJSONArray("assets")
                // Picks the first asset whose name ends in .apk, ignoring case.
                val apk = assets?.let { arr ->
                    (0 until arr.length()).mapNotNull { idx -> arr.optJSONObject(idx) }
                        .firstOrNull { it.optString("name").endsWith(".apk", ignoreCase = true) }
                }
                // The asset link must start with http; otherwise the fixed latest-download URL is
                // used.
                val dl = apk?.optString("browser_download_url")?.trim()?.takeIf { it.startsWith("http") } ?: LATEST_ASSET
                return LatestRelease(tag, version, notes, dl)
            } catch (e: Exception) {
                lastError = e
            }
        }

        // Fall back to the releases Atom feed when the API gives no usable release.
        for (mirror in ATOM_MIRRORS) {
            val url = mirrorUrl(mirror, RELEASES_ATOM)
            try {
                val text = requestText(url, accept = "application/atom+xml") ?: continue
                // Non-greedy regexes mean only the first entry in the feed and its first title are
                // read.
                val entry = Regex("<entry>(.*?)</entry>", RegexOption.DOT_MATCHES_ALL).find(text)?.groupValues?.get(1)
                    ?: continue
                val title = Regex("<title>(.*?)</title>", RegexOption.DOT_MATCHES_ALL)
                    .find(entry)?.groupValues?.get(1)?.trim().orEmpty()
                val version = normalizeVersion(title)
                if (version.isBlank()) continue
                return LatestRelease(
                    tagName = title,
                    version = version,
                    notes = "新版本已发布。",
                    assetUrl = LATEST_ASSET,
                )
            } catch (e: Exception) {
                lastError = e
            }
        }

        // Rethrows only when every source of both kinds failed and at least one threw; the most
        // recent exception is the one thrown.
        lastError?.let { throw it }
        return null
    }

    internal data class LatestRelease(
        val tagName: String,
        val version: String,
        val notes: String,
        val assetUrl: String,
    )

    /**
     * Returns the body on a 2xx status and null otherwise. Connect and read timeouts are 12 and 18
     * seconds, and the finally block disconnects in every case.
     */
    private fun requestText(url: String, accept: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 18_000
            useCaches = false
            instanceFollowRedirects = true
            setRequestProperty("Accept", accept)
            setRequestProperty("User-Agent", "MyDUT")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) return null
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Strips one leading v or V, then cuts at the first hyphen or space, so v1.4.0-beta becomes
     * 1.4.0 and V2.0 final becomes 2.0.
     */
    fun normalizeVersion(raw: String): String {
        val value = raw.trim().removePrefix("v").removePrefix("V")
        return value
            .substringBefore('-')
            .substringBefore(' ')
            .trim()
    }

    /**
     * Missing parts count as 0, so 1.2 equals 1.2.0. Parts compare as numbers, so 1.10 is newer
     * than 1.9. If either side has no numeric part, the result is 0.
     */
    fun compareVersions(a: String, b: String): Int {
        val pa = versionParts(a)
        val pb = versionParts(b)
        if (pa.isEmpty() || pb.isEmpty()) return 0
        val size = maxOf(pa.size, pb.size)
        for (i in 0 until size) {
            val va = pa.getOrElse(i) { 0 }
            val vb = pb.getOrElse(i) { 0 }
            if (va != vb) return va.compareTo(vb)
        }
        return 0
    }

    /**
     * Non-numeric segments are dropped rather than failing, so 1.x.3 yields [1, 3].
     */
    private fun versionParts(raw: String): List<Int> =
        normalizeVersion(raw).split('.').mapNotNull { it.toIntOrNull() }

    /**
     * Plain concatenation; each prefix above ends with a slash so the full URL follows it.
     */
    fun mirrorUrl(prefix: String, url: String): String = prefix + url

    fun directFallbackUrl(url: String): String = url
}
