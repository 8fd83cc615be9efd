/*
 * Requests a time-limited virtual campus card QR code and later checks whether a payment was made
 * with it. generate sends the common parameters plus the QR method names and maps the JSON reply
 * to Ok, Error or NeedLogin. poll takes the last path segment of a generated Card's url as qr_id
 * and returns a PayResult only on a clean reply, otherwise null.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 虚拟卡二维码：m=QRCode, a=generateTimeLimitedStr, ver_type=myCard
 * 有效期 [QR_VALID_SECONDS] 秒。
 * 支付结果：a=getSchoolCardResult&qr_id= 取二维码 url 最后一段。
 */
object VirtualCardRepository {

    sealed interface Result {
        data class Ok(val card: Card) : Result
        data class Error(val message: String) : Result
        data class NeedLogin(val message: String) : Result
    }

    data class Card(val url: String, val extra: String?)

    data class PayResult(val ok: Boolean, val title: String, val description: String?)

    /**
     * 5 * 60 = 300 seconds; neither generate nor poll checks it.
     */
    const val QR_VALID_SECONDS = 5 * 60

    suspend fun generate(context: Context): Result = withContext(Dispatchers.IO) {
        val params = WhistleHttp.commonParams(context).apply {
            put("m", "QRCode")
            put("a", "generateTimeLimitedStr")
            put("ver_type", "myCard")
        }
        val response = WhistleHttp.call(context, "https://service.m.dlut.edu.cn/whistlenew/index.php", params)
        // A code of -1 from WhistleHttp.call is reported as a network failure; any other code goes
        // on to JSON parsing.
        if (response.code == -1) return@withContext Result.Error("网络请求失败，请稍后重试")

        val json = try {
            JSONObject(response.body)
        } catch (_: Exception) {
            return@withContext Result.Error("服务器返回异常（HTTP ${response.code}）")
        }
        // A reply without errcode defaults to -1, so it is treated as an error.
        val errcode = json.optInt("errcode", -1)
        if (errcode != 0) {
            val errmsg = json.optString("errmsg").ifBlank { "生成虚拟卡失败（$errcode）" }
            // 这几个 errcode 视为登录状态失效
            if (errcode == 401 || errcode == 10000 || errcode == 10001) {
                // These codes return NeedLogin with a fixed message instead of the server's
                // errmsg.
                return@withContext Result.NeedLogin("虚拟卡需要有效的登录状态，请用学号密码重新登录一次")
            }
            return@withContext Result.Error(errmsg)
        }
        val data = json.optJSONObject("data") ?: return@withContext Result.Error("没有拿到二维码数据")
        val url = data.optString("url").takeIf { it.isNotBlank() }
            ?: return@withContext Result.Error("二维码内容为空，请稍后重试")
        // A blank eStr becomes a null extra.
        Result.Ok(Card(url, data.optString("eStr").takeIf { it.isNotBlank() }))
    }

    suspend fun poll(context: Context, card: Card): PayResult? = withContext(Dispatchers.IO) {
        // A url ending in ".../abc123" gives qr_id "abc123"; a url ending in '/' returns null
        // without a request.
        val qrId = card.url.substringAfterLast('/').takeIf { it.isNotBlank() } ?: return@withContext null
        val params = WhistleHttp.commonParams(context).apply {
            put("m", "user")
            put("a", "getSchoolCardResult")
            put("qr_id", qrId)
        }
        val response = WhistleHttp.call(context, "https://service.m.dlut.edu.cn/whistlenew/index.php", params)
        // Every failure path returns null, so null means no confirmed payment yet, not a
        // reportable error.
        if (response.code !in 200..299) return@withContext null
        val json = try {
            JSONObject(response.body)
        } catch (_: Exception) {
            return@withContext null
        }
        if (json.optInt("errcode", -1) != 0) return@withContext null
        val data = json.optJSONObject("data") ?: return@withContext null
        // ok is always true here; a blank result gets the default title.
        val title = data.optString("result").ifBlank { "支付成功" }
        val desc = data.optString("description").takeIf { it.isNotBlank() }
        PayResult(true, title, desc)
    }
}
