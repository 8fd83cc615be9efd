package com.sellevex.idutmaterial.data

import java.net.HttpURLConnection
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 校园服务请求签名：以服务端时间为时间戳，对查询串与时间戳取 MD5，放在请求头里。
 * The code holds no signing key for this service, so the signature covers only the query string
 * and the timestamp.
 */
object WhistleSigner {
    // Server clock minus local clock, so a phone with a wrong clock still sends the server's time.
    @Volatile
    private var offsetMillis = 0L

    /** Must run before the request is sent: headers set later are ignored. */
    fun apply(connection: HttpURLConnection, query: String) {
        val timestamp = ((System.currentTimeMillis() + offsetMillis) / 1000L).toString()
        connection.setRequestProperty("timestamp", timestamp)
        connection.setRequestProperty("sign", md5("$query&timestamp=$timestamp"))
    }

    /** 从响应的 time 字段（秒或毫秒）记下服务端时间；没有该字段时保持原值。 */
    fun updateServerTime(json: JSONObject) {
        val time = json.optLong("time", 0L)
        if (time <= 0L) return
        val serverMillis = if (time < 1_000_000_000_000L) time * 1000L else time
        offsetMillis = serverMillis - System.currentTimeMillis()
    }

    private fun md5(value: String): String =
        MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
