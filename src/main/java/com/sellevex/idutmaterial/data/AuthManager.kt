/*
 * Stores the login session in a private SharedPreferences file and mirrors it into the WebView
 * cookie jar. A login calls saveWhistleSession, which writes the skey, profile fields and a TGT
 * cookie array, then injectSession copies them into cookies and LoginBus is told to refresh. Later
 * renewals go through updateSkey and updateCasSession, which also re-inject, and skeyRefreshDue
 * and casRefreshDue decide when a renewal is needed from the stored save times. clear wipes both
 * the preferences and every cookie before it reports back.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.webkit.CookieManager
import org.json.JSONArray

object AuthManager {
    private const val PREFS = "idut_auth"
    private const val KEY_LOGGED = "logged_in"
    private const val KEY_SKEY = "skey"
    private const val KEY_SKEY_AT = "skey_saved_at"
    private const val KEY_SKEY_EXPIRES = "skey_expires_hours"
    private const val KEY_SKEY_STATUS = "skey_refresh_status"
    private const val KEY_NAME = "display_name"
    private const val KEY_STUDENT = "student_number"
    private const val KEY_TGT = "tgt_json"
    private const val KEY_PWORD = "pword"
    private const val KEY_TGT_AT = "tgt_saved_at"
    private const val KEY_VERIFY = "verify"
    private const val KEY_IDENTITY = "identity"
    private const val KEY_USER_ID = "user_id"

    // 探测 CAS 票据 cookie 的候选 URL，任一命中即可。
    private val CAS_PROBE_URLS = listOf(
        "https://sso.dlut.edu.cn/cas/login",
        "https://sso.dlut.edu.cn/cas/",
        "https://sso.dlut.edu.cn/",
        "https://portal.dlut.edu.cn/tp/",
        "https://ehall.dlut.edu.cn/",
        "http://jxgl.dlut.edu.cn/student/"
    )

    /**
     * 已登录判定：本地登录标记、已保存的 skey 或 CAS 票据 cookie 任一存在即视为已登录。
     */
    fun isLoggedIn(context: Context): Boolean {
        // The cheap preference checks come first, so CookieManager is queried only when neither
        // the flag nor a skey is stored.
        if (prefs(context).getBoolean(KEY_LOGGED, false)) return true
        // 本地保存的 skey 非空即视为已登录。
        val skey = prefs(context).getString(KEY_SKEY, null)
        if (!skey.isNullOrEmpty()) return true
        return hasCasCookie()
    }

    /**
     * CAS 票据 cookie 名：CASTGC 或 TGC。
     */
    private val CAS_COOKIE_NAME = Regex("(^|;)\\s*(CASTGC|TGC)=")

    // 逐一写入 whistlekey 的各站点域名。
    private val WHISTLE_HOSTS = listOf(
        "service.m.dlut.edu.cn",
        "apps-xiaoyuan.m.dlut.edu.cn",
        "api.m.dlut.edu.cn",
        "card.m.dlut.edu.cn",
        "lightapp.m.dlut.edu.cn",
        "portal.dlut.edu.cn",
        "ehall.dlut.edu.cn",
        "jxgl.dlut.edu.cn",
        "ecard.dlut.edu.cn",
        "lib.dlut.edu.cn"
    )

    /** 是否存在 CAS 票据 cookie（CASTGC / TGC）。 */
    fun hasCasCookie(): Boolean {
        // Returns true on the first probe URL whose cookie header holds a match, so the later URLs
        // are not queried.
        val cookieManager = CookieManager.getInstance()
        return CAS_PROBE_URLS.any { url ->
            cookieManager.getCookie(url)?.contains(CAS_COOKIE_NAME) == true
        }
    }

    /** 是否持有 whistlekey cookie。 */
    fun hasWhistleKey(): Boolean =
        CookieManager.getInstance()
            .getCookie("https://service.m.dlut.edu.cn/")
            ?.contains("whistlekey=") == true

    /**
     * Only the flag is written; no skey or profile field is stored here.
     */
    fun markLoggedIn(context: Context) {
        prefs(context).edit().putBoolean(KEY_LOGGED, true).apply()
        LoginBus.refresh(context)
    }

    fun skey(context: Context): String? = prefs(context).getString(KEY_SKEY, null)
    fun skeySavedAt(context: Context): Long = prefs(context).getLong(KEY_SKEY_AT, 0L)
    /**
     * The value is stored as a string; a missing, unparseable or non-positive value falls back to
     * 7 hours.
     */
    fun skeyExpiresHours(context: Context): Int =
        prefs(context).getString(KEY_SKEY_EXPIRES, null)?.toIntOrNull()?.takeIf { it > 0 } ?: 7
    fun skeyRefreshStatus(context: Context): String =
        prefs(context).getString(KEY_SKEY_STATUS, null) ?: "尚未续期过"
    /**
     * With no skey there is nothing to renew, so false; a skey with no save time counts as due at
     * once.
     */
    fun skeyRefreshDue(context: Context): Boolean {
        val skey = skey(context)
        if (skey.isNullOrBlank()) return false
        val savedAt = skeySavedAt(context)
        if (savedAt <= 0L) return true
        val expiresMs = skeyExpiresHours(context) * 60L * 60L * 1000L
        // Renewal is due once half the lifetime has passed: with the default 7 hours, expiresMs is
        // 25,200,000 and this turns true after 3.5 hours.
        return System.currentTimeMillis() - savedAt >= expiresMs / 2
    }
    /**
     * The skey and its save time are written in one edit, while the lifetime is changed only when
     * a positive value is given, so otherwise the earlier lifetime stays.
     */
    fun updateSkey(context: Context, skey: String, expiresHours: Int?) {
        prefs(context).edit()
            .putString(KEY_SKEY, skey)
            .putLong(KEY_SKEY_AT, System.currentTimeMillis())
            .apply()
        if (expiresHours != null && expiresHours > 0) {
            prefs(context).edit().putString(KEY_SKEY_EXPIRES, expiresHours.toString()).apply()
        }
        // Re-injecting spreads the new skey into the cookie jar before any page reuses the old
        // one.
        injectSession(context)
    }
    fun markSkeyStatus(context: Context, status: String) {
        prefs(context).edit().putString(KEY_SKEY_STATUS, status).apply()
    }
    fun displayName(context: Context): String? = prefs(context).getString(KEY_NAME, null)?.takeIf { it.isNotBlank() }
    fun studentNumber(context: Context): String? = prefs(context).getString(KEY_STUDENT, null)?.takeIf { it.isNotBlank() }
    fun verify(context: Context): String? = prefs(context).getString(KEY_VERIFY, null)?.takeIf { it.isNotBlank() }
    fun tgtJson(context: Context): String? = prefs(context).getString(KEY_TGT, null)?.takeIf { it.isNotBlank() }
    fun pword(context: Context): String? = prefs(context).getString(KEY_PWORD, null)?.takeIf { it.isNotBlank() }
    fun tgtSavedAt(context: Context): Long = prefs(context).getLong(KEY_TGT_AT, 0L)
    fun identity(context: Context): String? = prefs(context).getString(KEY_IDENTITY, null)?.takeIf { it.isNotBlank() }
    fun userId(context: Context): String? = prefs(context).getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }

    /**
     * Writes the whole session in one edit; passing null for an optional field removes any value
     * stored before.
     */
    fun saveWhistleSession(
        context: Context,
        skey: String,
        name: String?,
        studentNumber: String?,
        tgtJson: String?,
        verify: String? = null,
        identity: String? = null,
        userId: String? = null,
        pword: String? = null,
        skeyExpiresHours: Int? = null
    ) {
        prefs(context).edit()
            .putString(KEY_SKEY, skey)
            .putLong(KEY_SKEY_AT, System.currentTimeMillis())
            .putString(KEY_SKEY_EXPIRES, skeyExpiresHours?.takeIf { it > 0 }?.toString() ?: "7")
            .putString(KEY_SKEY_STATUS, "登录时下发")
            .putString(KEY_NAME, name)
            .putString(KEY_STUDENT, studentNumber)
            .putString(KEY_TGT, tgtJson)
            .putString(KEY_PWORD, pword)
            .putLong(KEY_TGT_AT, if (tgtJson.isNullOrBlank()) 0L else System.currentTimeMillis())
            .putString(KEY_VERIFY, verify)
            .putString(KEY_IDENTITY, identity)
            .putString(KEY_USER_ID, userId)
            .putBoolean(KEY_LOGGED, true)
            .apply()
        // Cookies are injected before LoginBus is told to refresh, so listeners that load pages
        // already see the new session.
        injectSession(context)
        LoginBus.refresh(context)
    }

    /**
     * 会话注入：向 cookie jar 写入 whistlekey（多域名）与保存的 CAS TGT cookie。
     */
    fun injectSession(context: Context) {
        // Reads the skey and the TGT array from preferences and writes them as cookies; nothing is
        // written back to preferences.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        val skey = skey(context)?.takeIf { it.isNotBlank() }
        if (skey != null) {
            // 父域 + 各站点根目录分别写入 whistlekey。
            cookieManager.setCookie(
                "https://dlut.edu.cn/",
                "whistlekey=$skey; Domain=.dlut.edu.cn; Path=/; Max-Age=1209600"
            )
            for (host in WHISTLE_HOSTS) {
                cookieManager.setCookie("https://$host/", "whistlekey=$skey; Max-Age=1209600")
            }
        }
        // tgt_json 为 cookie 数组（name/value/domain/expires），以 expires（秒）的一半作为 Max-Age 写回。
        val tgtText = prefs(context).getString(KEY_TGT, null)
        if (!tgtText.isNullOrEmpty()) {
            try {
                val array = JSONArray(tgtText)
                for (i in 0 until array.length()) {
                    // Entries that are not objects, or that have a blank name or value, are
                    // skipped without stopping the loop.
                    val obj = array.optJSONObject(i) ?: continue
                    val name = obj.optString("name")
                    val value = obj.optString("value")
                    if (name.isBlank() || value.isBlank()) continue
                    var domain = obj.optString("domain")
                    if (domain.isBlank()) domain = ".dlut.edu.cn"
                    // A bare parent domain is sent to the SSO host, since setCookie needs a
                    // concrete URL; for example ".x" becomes host "x", and only a parent domain
                    // without a subdomain is swapped.
                    val host = domain.removePrefix(".").let {
                        if (it == "dlut.edu.cn") "sso.dlut.edu.cn" else it
                    }
                    // 先清掉各 Path/Domain 组合下的同名旧 cookie。
                    clearTgtCookie(cookieManager, name, host, domain)
                    val expiresSecs = obj.optString("expires").trim().toLongOrNull()
                    // Half of the stored expiry: expires 28800 gives Max-Age 14400, and a missing
                    // or non-numeric value gives 7200.
                    val maxAge = if (expiresSecs != null) (expiresSecs / 2).toInt() else 7200
                    // A leading dot keeps the cookie shared across subdomains; without it the
                    // cookie stays host-only.
                    val domainAttr = if (domain.startsWith(".")) "; Domain=$domain" else ""
                    cookieManager.setCookie(
                        "https://$host/",
                        "$name=$value$domainAttr; Path=/; Max-Age=$maxAge"
                    )
                }
            } catch (_: Exception) {
                // ignore malformed tgt json
            }
        }
        // Flushing writes the cookie jar to storage, so the cookies outlive the process.
        cookieManager.flush()
    }

    /**
     * Writes Max-Age=0 copies so that older copies of the TGT cookie under other paths or domain
     * attributes do not shadow the new one.
     */
    private fun clearTgtCookie(manager: CookieManager, name: String, host: String, domain: String) {
        // distinct() drops a repeat when the cookie's own domain equals one of the fixed values;
        // for ".dlut.edu.cn" three attributes remain, giving 3 × 3 = 9 deletions on the target
        // host.
        val attrs = listOf("", "Domain=.dlut.edu.cn", "Domain=dlut.edu.cn", "Domain=$domain").distinct()
        for (attr in attrs) {
            for (path in listOf("/", "/cas", "/cas/")) {
                manager.setCookie("https://$host/", "$name=;$attr; Path=$path; Max-Age=0")
            }
        }
        // Copies on the other hosts are cleared only at path "/", host-only or with the parent
        // domain, and the target host is skipped because it was handled above.
        for (whistleHost in WHISTLE_HOSTS) {
            if (whistleHost == host) continue
            for (attr in listOf("", "Domain=.dlut.edu.cn")) {
                manager.setCookie("https://$whistleHost/", "$name=;$attr; Path=/; Max-Age=0")
            }
        }
    }

    /**
     * CAS 会话是否需续期：未保存 TGT、没有 CAS 票据 cookie，或保存时长已超过 expires 的一半。
     */
    fun casRefreshDue(context: Context): Boolean {
        val savedAt = tgtSavedAt(context)
        if (savedAt <= 0L) return true
        // A save time but no CAS cookie in the jar also counts as due, so a lost cookie jar
        // triggers a renewal.
        if (!hasCasCookie()) return true
        // 解析 TGT JSON 中首个 cookie 的 expires（秒），续期阈值 = expires * 0.5
        var expiresSecs = 28800L // 8h 兜底
        try {
            // An absent TGT gives "", which makes JSONArray throw; the catch keeps the 8-hour
            // fallback, and only the first entry's expires is read.
            val raw = tgtJson(context) ?: ""
            val arr = JSONArray(raw)
            val obj = arr.optJSONObject(0)
            if (obj != null) {
                val e = obj.optString("expires").toLongOrNull()
                if (e != null) expiresSecs = e
            }
        } catch (_: Exception) { }
        val age = (System.currentTimeMillis() - savedAt) / 1000L
        // Strictly greater than half: with the fallback of 28800 seconds this is due only after
        // 14,400 seconds.
        return age > expiresSecs / 2
    }

    /**
     * 保存新的 TGT（及可选的新密码），并重新注入 cookie。
     */
    fun updateCasSession(context: Context, tgtJson: String, pword: String?) {
        prefs(context).edit()
            .putString(KEY_TGT, tgtJson)
            .putLong(KEY_TGT_AT, System.currentTimeMillis())
            .apply()
        // A blank or null password leaves the stored one unchanged.
        if (!pword.isNullOrBlank()) prefs(context).edit().putString(KEY_PWORD, pword).apply()
        injectSession(context)
    }

    /**
     * Preferences are cleared at once, but cookie removal is asynchronous, so callers must wait
     * for onDone before treating the logout as finished.
     */
    fun clear(context: Context, onDone: () -> Unit) {
        prefs(context).edit().clear().apply()
        val cookieManager = CookieManager.getInstance()
        // LoginBus and onDone run only after the cookies are gone and flushed, so isLoggedIn can
        // no longer find a CAS cookie by then.
        cookieManager.removeAllCookies {
            cookieManager.flush()
            LoginBus.refresh(context)
            onDone()
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
