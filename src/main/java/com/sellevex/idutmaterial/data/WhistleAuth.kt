/*
 * Both calls build their parameter map the same way: the request's own keys go in first, then
 * WhistleHttp.commonParams fills only the keys still missing, and the map is sent through
 * WhistleHttp.call. The JSON reply counts as success only when ret is 0. A login failure that
 * carries need_captcha=1 becomes NeedCaptcha, so the caller can show fetchCaptcha's image and call
 * login again with the typed code. A successful login must carry a non-blank skey before anything
 * is saved, and it is logged only after the session has been stored.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 学号密码登录：m=user&a=login，成功后经 AuthManager.saveWhistleSession 保存会话；
 * 服务端要求图片验证码时由 m=user&a=getCaptcha 取图。
 */
object WhistleAuth {
    private const val URL = "https://service.m.dlut.edu.cn/whistlenew/index.php"

    /**
     * The three outcomes a login can end in; Success's name is null when the server sends a blank
     * name.
     */
    sealed interface LoginResult {
        data class Success(val name: String?) : LoginResult
        data class Failure(val message: String) : LoginResult
        /** The server wants a captcha code with the next login; message says why. */
        data class NeedCaptcha(val message: String) : LoginResult
    }

    /** 验证码图片（PNG 的 Base64）；取不到时为空串。Blocks, so callers pick the dispatcher. */
    fun fetchCaptcha(context: Context, student: String): String {
        // The typed student number is put first, so the stored one from commonParams is skipped by
        // the loop below.
        val params = linkedMapOf("m" to "user", "a" to "getCaptcha", "student_number" to student)
        for ((key, value) in WhistleHttp.commonParams(context)) if (key !in params) params[key] = value
        val response = WhistleHttp.call(context, URL, params)
        // This also covers -1, the code WhistleHttp uses when no answer arrived at all.
        if (response.code !in 200..299) return ""
        val root = runCatching { JSONObject(response.body) }.getOrNull() ?: return ""
        // A missing ret reads as -1 and so is treated as failure, the same as any non-zero value.
        if (root.optInt("ret", -1) != 0) return ""
        return root.optJSONObject("data")?.optString("image").orEmpty()
    }

    /**
     * WhistleHttp.call blocks, so the whole login is moved onto the IO dispatcher.
     */
    suspend fun login(context: Context, student: String, password: String, code: String): LoginResult =
        withContext(Dispatchers.IO) {
            val params = linkedMapOf(
                "m" to "user", "a" to "login", "student_number" to student, "password" to password, "code" to code,
            )
            // Left over values of an earlier session never replace what is typed here.
            for ((key, value) in WhistleHttp.commonParams(context)) if (key !in params) params[key] = value
            val response = WhistleHttp.call(context, URL, params)
            // Only -1 is treated as a network failure here; an HTTP error status still goes on to
            // be parsed, because its body may carry errmsg.
            if (response.code == -1) return@withContext LoginResult.Failure("网络请求失败，请稍后重试")
            // A body that is not JSON becomes a failure that shows the status code, e.g.
            // "服务器返回异常（HTTP 502）".
            val root = runCatching { JSONObject(response.body) }.getOrNull()
                ?: return@withContext LoginResult.Failure("服务器返回异常（HTTP ${response.code}）")
            val data = root.optJSONObject("data")
            // A missing ret reads as -1 and fails, while a missing errcode reads as 0 and passes;
            // with no errmsg the text falls back to the code, e.g. "登录失败（0）".
            if (root.optInt("ret", -1) != 0 || root.optInt("errcode", 0) != 0) {
                val message = root.optString("errmsg").ifBlank { "登录失败（${root.optInt("errcode")}）" }
                if (data?.optInt("need_captcha", 0) == 1) return@withContext LoginResult.NeedCaptcha(message)
                return@withContext LoginResult.Failure(message)
            }
            // ret 0 is not enough: without a non-blank skey there is no session to store, so the
            // login still fails.
            val skey = data?.optString("skey")?.trim().orEmpty()
            if (data == null || skey.isBlank()) return@withContext LoginResult.Failure("登录失败：没有拿到登录凭证")
            val name = data.optString("name").ifBlank { null }
            // Blank optional fields are stored as null, student_number falls back to the typed
            // one, tgtinfo is kept only when the array is non-empty, and a non-numeric
            // expires_skey becomes null.
            AuthManager.saveWhistleSession(
                context,
                skey = skey,
                name = name,
                studentNumber = data.optString("student_number").ifBlank { student },
                tgtJson = data.optJSONArray("tgtinfo")?.takeIf { it.length() > 0 }?.toString(),
                verify = data.optString("verify").ifBlank { null },
                identity = data.optString("identity").ifBlank { null },
                userId = data.optString("uid").ifBlank { null },
                pword = data.optString("pword").ifBlank { null },
                skeyExpiresHours = data.optString("expires_skey").trim().toIntOrNull(),
            )
            Diagnostics.log(context, "账号密码登录成功")
            LoginResult.Success(name)
        }
}
