/*
 * Fetches a usage-status JSON from a fixed HTTP endpoint, checks it, and turns it into a Status;
 * the last Status is kept as a JSON string in SharedPreferences. When given a context, load first
 * requires an active Wi-Fi or Ethernet network, then calls loadOnce up to twice. Also with a
 * context, loadOnce rejects any answer whose IP differs from the device's own IPv4. stabilize
 * replaces a zero usage reading with a cached one from the same month, using the entry that cache
 * writes and cached reads. timeText and onlineText only format values for display.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object NetworkRepository {
    private const val API = "http://172.20.30.1/drcom/chkstatus?callback="
    private const val PREFS = "network_status_cache"
    private const val KEY_CACHE = "status"
    // 150GB 总配额
    const val TOTAL_BYTES: Long = 150L * 1024L * 1024L * 1024L
    /**
     * Upper bound of 10 TiB for a reported flow value; any larger reading makes loadOnce return
     * Error.
     */
    private const val MAX_SANE_BYTES: Long = 10L * 1024L * 1024L * 1024L * 1024L

    data class Status(
        val usedBytes: Long,
        val feeUnits: Int?,
        val ip: String?,
        val onlineSeconds: Long?,
        val updatedAt: Long,
        val source: String = "direct",
    ) {
        /**
         * Never negative: usage above the quota gives 0 rather than a negative remainder.
         */
        val remainingBytes: Long get() = (TOTAL_BYTES - usedBytes).coerceAtLeast(0)
        /**
         * feeUnits are ten-thousandths of a yuan, so 123456 formats as "12.35"; a null fee stays
         * null.
         */
        val feeYuan: String? get() = feeUnits?.let { String.format(Locale.CHINA, "%.2f", it / 10000.0) }
    }

    sealed interface Result {
        data class Ok(val status: Status) : Result
        data class Error(val message: String) : Result
    }

    /**
     * Returns null when nothing is stored, or when the stored JSON is malformed or lacks "used" or
     * "updated", because runCatching swallows the parse error. An empty stored ip reads back as
     * null, and a blank or missing source becomes "cache".
     */
    fun cached(context: Context): Status? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY_CACHE, null) ?: return null
        return runCatching {
            val obj = JSONObject(raw)
            Status(
                usedBytes = obj.getLong("used"),
                feeUnits = if (obj.has("fee") && !obj.isNull("fee")) obj.getInt("fee") else null,
                ip = obj.optString("ip").takeIf { it.isNotBlank() },
                onlineSeconds = if (obj.has("online") && !obj.isNull("online")) obj.getLong("online") else null,
                updatedAt = obj.getLong("updated"),
                source = obj.optString("source", "cache").ifBlank { "cache" },
            )
        }.getOrNull()
    }

    /**
     * Without a context, neither the transport check nor the IP comparison runs. The call blocks
     * its thread for up to two network attempts plus the pause, so it cannot run on Android's main
     * thread.
     */
    fun load(context: Context? = null): Result {
        if (context != null && !isCampusLikeNetwork(context)) return Result.Error("请稍后重试")
        val firstAttempt = loadOnce(context)
        if (firstAttempt is Result.Ok) return firstAttempt

        // 短暂等待后重试一次
        runCatching { Thread.sleep(380L) }
        return loadOnce(context)
    }

    private fun loadOnce(context: Context?): Result {
        return try {
            // The _t timestamp and the no-cache headers stop each request from being answered from
            // a cache.
            val connection = (URL("$API&_t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6000
                readTimeout = 6000
                useCaches = false
                setRequestProperty("User-Agent", "MyDUT/Android")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Pragma", "no-cache")
            }
            val code = connection.responseCode
            // errorStream can be null on a failed request, so the body falls back to an empty
            // string before the status code is checked.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                ?: ""
            connection.disconnect()
            if (code !in 200..299) return Result.Error("请稍后重试")

            // The body may wrap the JSON in a callback, so only the span from the first '{' to the
            // last '}' is parsed.
            val start = body.indexOf('{')
            val end = body.lastIndexOf('}')
            if (start < 0 || end <= start) return Result.Error("请稍后重试")
            val json = JSONObject(body.substring(start, end + 1))
            if (json.optInt("result", 0) != 1) return Result.Error("请稍后重试")

            // A missing flow defaults to -1 and is rejected like a negative one.
            val used = json.optLong("flow", -1L)
            if (used < 0L || used > MAX_SANE_BYTES) return Result.Error("请稍后重试")
            // A missing or negative fee becomes null instead of failing the load.
            val fee = json.optInt("fee", -1).takeIf { it >= 0 }
            // A fee above 10,000,000 units, which is 1000 yuan, is treated as invalid.
            if (fee != null && fee > 10_000_000) return Result.Error("请稍后重试")
            // Falls back from v4ip to v46ip; if both are blank, ip is null and the local-address
            // check below is skipped.
            val ip = json.optString("v4ip").takeIf { it.isNotBlank() }
                ?: json.optString("v46ip").takeIf { it.isNotBlank() }
            if (context != null && ip != null) {
                val localIp = localIpv4(context)
                // If the device's own IPv4 cannot be found, the answer is accepted without
                // comparison.
                if (localIp != null && ip != localIp) return Result.Error("请稍后重试")
            }
            Result.Ok(
                Status(
                    usedBytes = used,
                    feeUnits = fee,
                    ip = ip,
                    onlineSeconds = json.optLong("oltime", -1L).takeIf { it >= 0L },
                    updatedAt = System.currentTimeMillis(),
                    source = "direct",
                ),
            )
        } catch (_: Exception) {
            // Any exception, including timeouts and JSON errors, maps to the same Error as the
            // validation failures.
            Result.Error("请稍后重试")
        }
    }

    fun stabilize(context: Context, status: Status): Status {
        if (status.usedBytes > 0L) return status
        val cached = cached(context) ?: return status
        // The cached reading must be positive and from the same calendar month as the new status.
        // Otherwise the zero reading stands. The result takes the cached updatedAt, so its time is
        // when the cached figure was read.
        if (cached.usedBytes <= 0L || monthKey(cached.updatedAt) != monthKey(status.updatedAt)) return status
        return status.copy(
            usedBytes = cached.usedBytes,
            feeUnits = status.feeUnits ?: cached.feeUnits,
            ip = status.ip ?: cached.ip,
            onlineSeconds = status.onlineSeconds ?: cached.onlineSeconds,
            updatedAt = cached.updatedAt,
            source = "cache",
        )
    }

    private fun monthKey(timeMillis: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeMillis
        // Month index m of year Y gives Y*100+m. Calendar.MONTH counts from 0, so January gives
        // Y*100+0, and any two different months get different keys. The month is taken in the
        // default time zone.
        return calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH)
    }

    fun cache(context: Context, status: Status) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(
            KEY_CACHE,
            JSONObject().apply {
                put("used", status.usedBytes)
                // Null fields are stored as JSONObject.NULL, so cached() sees isNull and restores
                // them as null.
                status.feeUnits?.let { put("fee", it) } ?: put("fee", JSONObject.NULL)
                put("ip", status.ip ?: "")
                status.onlineSeconds?.let { put("online", it) } ?: put("online", JSONObject.NULL)
                put("updated", status.updatedAt)
                put("source", status.source)
            }.toString(),
        ).apply()
    }

    fun clearCache(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_CACHE).apply()
    }

    fun timeText(timeMillis: Long): String {
        return SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(timeMillis))
    }

    /**
     * For example, 3725 seconds gives "1小时2分". Under an hour, only minutes show, so 59 seconds
     * gives "0分钟".
     */
    fun onlineText(seconds: Long?): String {
        if (seconds == null || seconds <= 0L) return "—"
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        return if (hours > 0) "${hours}小时${minutes}分" else "${minutes}分钟"
    }

    /**
     * False when there is no connectivity service, active network or capabilities; otherwise true
     * only for a Wi-Fi or Ethernet transport.
     */
    private fun isCampusLikeNetwork(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Returns the first non-loopback IPv4 address on the active network's link, or null if there
     * is none.
     */
    private fun localIpv4(context: Context): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = cm.activeNetwork ?: return null
        val props = cm.getLinkProperties(network) ?: return null
        return props.linkAddresses
            .mapNotNull { it.address as? Inet4Address }
            .firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
    }
}
