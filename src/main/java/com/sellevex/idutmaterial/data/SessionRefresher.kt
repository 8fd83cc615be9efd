/*
 * Keeps the stored login session usable before network calls. ensure holds a mutex and runs on the
 * IO dispatcher. When a skey is stored, it injects the session, then, if forced or if AuthManager
 * reports CAS as due, exchanges the stored TGT, password and student number for new tickets
 * through refreshCas. If that exchange fails, it falls back to ScheduleRepository.touchSession.
 * ensureSkey separately renews the skey when it is due and records the outcome as a status string
 * and a diagnostics log.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SessionRefresher {
    /**
     * Serialises ensure so that two callers never run the ticket exchange at the same time.
     */
    private val mutex = Mutex()

    suspend fun ensure(context: Context, force: Boolean = false): Boolean {
        mutex.withLock {
            return withContext(Dispatchers.IO) {
                if (AuthManager.skey(context).isNullOrBlank()) return@withContext false
                AuthManager.injectSession(context)
                // Without force, a session not yet due for a CAS refresh counts as valid and no
                // request is sent.
                if (!force && !AuthManager.casRefreshDue(context)) return@withContext true
                if (refreshCas(context)) return@withContext true
                Diagnostics.log(context, "换票失败，回退真实请求")
                // This is the last expression of the block, so its Boolean becomes the result when
                // the exchange fails.
                ScheduleRepository.touchSession()
            }
        }
    }

    suspend fun ensureSkey(context: Context) {
        withContext(Dispatchers.IO) {
            if (!AuthManager.skeyRefreshDue(context)) return@withContext
            val params = linkedMapOf("m" to "statistics", "a" to "getSkeyInfo")
            // Shared parameters only fill in keys that are missing, so the m and a set above are
            // never overwritten.
            for ((key, value) in WhistleHttp.commonParams(context)) {
                if (key !in params) params[key] = value
            }
            val response = WhistleHttp.call(context, "https://service.m.dlut.edu.cn/whistlenew/index.php", params)
            // A body that is not JSON yields a null root, which lands in the failure branch with
            // ret logged as null.
            val root = runCatching { JSONObject(response.body) }.getOrNull()
            val data = root?.optJSONObject("data")
            val skey = data?.optString("skey")?.trim().orEmpty()
            if (response.code in 200..299 && root?.optInt("ret", -1) == 0 && skey.isNotBlank()) {
                // The lifetime is in hours; a missing or non-numeric value gives null, which is
                // shown as 未知.
                val expires = data?.optString("expires_skey")?.trim()?.toIntOrNull()
                AuthManager.updateSkey(context, skey, expires)
                val now = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date())
                AuthManager.markSkeyStatus(context, "成功 $now 有效期${expires ?: "未知"}h")
                Diagnostics.log(context, "skey续期成功 有效期${expires ?: "未知"}h")
            } else {
                val ret = root?.optInt("ret", -1)
                val errcode = root?.optInt("errcode", 0)
                AuthManager.markSkeyStatus(context, "失败 http=${response.code} ret=$ret errcode=$errcode")
                Diagnostics.log(context, "skey续期失败 ${AuthManager.skeyRefreshStatus(context)}")
            }
        }
    }

    private fun refreshCas(context: Context): Boolean {
        val tgtJson = AuthManager.tgtJson(context) ?: return false
        val pword = AuthManager.pword(context) ?: return false
        val studentNumber = AuthManager.studentNumber(context) ?: return false
        val params = linkedMapOf("m" to "user", "a" to "checkCasService", "tgtinfo" to tgtJson,
            "pword" to pword, "student_number" to studentNumber)
        for ((key, value) in WhistleHttp.commonParams(context)) if (key !in params) params[key] = value
        val response = WhistleHttp.call(context, "https://service.m.dlut.edu.cn/whistlenew/index.php", params)
        val root = runCatching { JSONObject(response.body) }.getOrNull()
        val data = root?.optJSONObject("data")
        val code = data?.optInt("code", 0) ?: 0
        val tgtInfo = data?.optJSONArray("tgtinfo")
        // Failure is a non-2xx status, ret other than 0, a data code of 401, or a missing or empty
        // tgtinfo; tgt=-1 in the log means the array was absent.
        if (response.code !in 200..299 || root?.optInt("ret", -1) != 0 || code == 401 || tgtInfo == null || tgtInfo.length() == 0) {
            val ret = root?.optInt("ret", -1)
            val errcode = root?.optInt("errcode", 0)
            Diagnostics.log(context, "换票失败 http=${response.code} ret=$ret errcode=$errcode code=$code tgt=${tgtInfo?.length() ?: -1}")
            return false
        }
        // data cannot be null here because tgtInfo was read from it; a blank returned pword is
        // passed on as null.
        AuthManager.updateCasSession(context, tgtInfo.toString(), data!!.optString("pword").ifBlank { null })
        Diagnostics.log(context, "换票成功 ${tgtInfo.length()} 张")
        return true
    }
}
