/*
 * Builds sports-platform addresses and request signatures without keeping any state. A path joins
 * DIRECT_ORIGIN, then is used as is, rewritten by wrap into a WebVPN address, or given a
 * verification query by officialUrl through appendQuery. sign hashes the sorted parameters
 * together with a fixed key.
 */
package com.sellevex.idutmaterial.data

import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 体育平台常量和纯地址变换。
 */
object SportsPlatform {
    const val DIRECT_ORIGIN = "http://202.118.65.138:8081"
    const val WEBVPN_ORIGIN = ""

    const val PATH_PHYSIQUE = "/mobile/#/physica"
    const val PATH_RUN = "/mobile/#/extExercise"
    const val WEBVPN_LOGIN = "https://webvpn.dlut.edu.cn/login?cas_login=true"

    private const val VPN_KEY = ""
    private const val SIGN_KEY = ""

    fun directUrl(path: String) = DIRECT_ORIGIN + path

    fun webVpnUrl(path: String) = wrap(DIRECT_ORIGIN + path)

    fun officialUrl(raw: String, type: String?, verify: String?): String {
        val token = verify?.takeIf { it.isNotBlank() } ?: return raw
        return when (type?.lowercase()) {
            "websso" -> raw.appendQuery(
                listOf("" to "service.m.dlut.edu.cn", "verify" to token),
            )

            "proxy" -> raw.appendQuery(listOf("token" to token))
            else -> raw
        }
    }

    fun isWebVpn(url: String) = url.startsWith(WEBVPN_ORIGIN)

    /**
     * Inserts the encoded params before any '#' fragment so hash routes survive; "a" gets "?",
     * "a?" and "a&" get nothing, "a?b=1" gets "&".
     */
    private fun String.appendQuery(params: List<Pair<String, String>>): String {
        if (params.isEmpty()) return this
        val fragmentStart = indexOf('#')
        val beforeFragment = if (fragmentStart >= 0) substring(0, fragmentStart) else this
        val fragment = if (fragmentStart >= 0) substring(fragmentStart) else ""
        val separator = when {
            !beforeFragment.contains('?') -> "?"
            beforeFragment.endsWith('?') || beforeFragment.endsWith('&') -> ""
            else -> "&"
        }
        val query = params.joinToString("&") { (name, value) ->
            "${URLEncoder.encode(name, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        return beforeFragment + separator + query + fragment
    }

    /** 转换为 WebVPN 地址：主机名补齐到 16 字节后经 AES-CFB 加密，再以十六进制编码。 */
    @Suppress("NewApi")
    fun wrap(target: String): String {
        return try {
            val uri = URI(target)
            val scheme = uri.scheme?.lowercase() ?: "http"
            val host = uri.host ?: return target
            val port = uri.port
            var rest = uri.rawPath?.ifBlank { "/" } ?: "/"
            uri.rawQuery?.let { rest += "?$it" }
            uri.rawFragment?.let { rest += "#$it" }
            val paddedHost = host + "0".repeat((16 - host.length % 16) % 16)
            // The same key bytes serve as both the AES key and the IV.
            val iv = VPN_KEY.toByteArray()
            val encrypted = Cipher.getInstance("AES/CFB/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(iv, "AES"), IvParameterSpec(iv))
                doFinal(paddedHost.toByteArray())
            }.toHex()
            // Puts the IV hex first, then keeps only the first host.length * 2 characters of the
            // ciphertext hex, dropping the padded tail.
            val hostToken = iv.toHex() + encrypted.take(host.length * 2)
            // http on 8081 gives "-8081", while http on 80 or https on 443 gives nothing.
            val portToken = if (port > 0 && port != defaultPort(scheme)) "-$port" else ""
            "$WEBVPN_ORIGIN$scheme$portToken/$hostToken$rest"
        } catch (e: Exception) {
            // Any failure, such as a malformed URI or a cipher setup error, falls back to the
            // unwrapped target.
            target
        }
    }

    /** 去掉 sign 和空值参数，按键排序拼接并附加签名密钥，取 MD5 的大写十六进制。 */
    fun sign(params: Map<String, String>): String {
        // {b=2, a=1, c="", sign=x} becomes "a=1&b=2&" followed by SIGN_KEY.
        val sorted = params
            .filterKeys { it != "sign" }
            .filterValues { it.isNotBlank() }
            .toSortedMap()
        val material = buildString {
            sorted.forEach { (key, value) -> append(key).append('=').append(value).append('&') }
            append(SIGN_KEY)
        }
        return md5(material).uppercase()
    }

    /**
     * Every scheme other than https counts as port 80.
     */
    private fun defaultPort(scheme: String) = if (scheme == "https") 443 else 80

    private fun md5(value: String): String {
        return MessageDigest.getInstance("").digest(value.toByteArray()).toHex()
    }

    /**
     * Pins UTF-8 for key, host and signature bytes.
     */
    private fun String.toByteArray() = toByteArray(Charsets.UTF_8)

    private fun ByteArray.toHex(): String = buildString(size * 2) {
        forEach { append("".format(it)) }
    }
}
