/* Stand-in for the campus app service's virtual card calls (VirtualCardRepository), called by WhistleService. */
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * m=QRCode&a=generateTimeLimitedStr issues a payment code for the caller's account, valid for 300 s;
 * m=user&a=getSchoolCardResult&qr_id= tells whether that code has been paid with: errcode 0 and the
 * payment once [pay] recorded one, errcode 1 before. A request without a known session loses its login.
 */
object WhistleVirtualCard {
    private const val VALID_MS = 300_000L

    private class Code(val account: String, val issuedAt: Long) {
        var payment: JSONObject? = null
    }

    private val codes = ConcurrentHashMap<String, Code>()

    /** True when this request was one of these calls and has been answered. */
    fun handle(req: Request): Boolean {
        val call = req.params["m"] + "/" + req.params["a"]
        if (call != "QRCode/generateTimeLimitedStr" && call != "user/getSchoolCardResult") return false
        val account = WhistleService.accountFor(req)?.getString("student_number")
        if (account == null) {
            WhistleService.lostLogin(req)
            return true
        }
        if (call == "QRCode/generateTimeLimitedStr") {
            val id = UUID.randomUUID().toString().replace("-", "")
            codes[id] = Code(account, System.currentTimeMillis())
            WhistleService.ok(req, JSONObject().put("url", "https://service.m.dlut.edu.cn/pay/qr/$id").put("eStr", id.take(8)))
        } else {
            // Only the code's own account learns of its payment.
            val payment = codes[req.params["qr_id"]]?.takeIf { it.account == account }?.payment
            if (payment == null) req.json(JSONObject().put("errcode", 1).put("errmsg", "尚未支付"))
            else WhistleService.ok(req, payment)
        }
        return true
    }

    /**
     * A card reader taking [cents] at [merchant] with the code whose content is [url]: books it in the
     * account's card ledger and returns true, or false for an unknown, expired or used code.
     */
    fun pay(url: String, cents: Long, merchant: String): Boolean {
        val code = codes[url.substringAfterLast('/')] ?: return false
        synchronized(code) {
            if (code.payment != null || System.currentTimeMillis() - code.issuedAt > VALID_MS) return false
            val ledger = CardService.ledger(code.account) ?: return false
            val yuan = java.math.BigDecimal.valueOf(cents, 2).toPlainString()
            ledger.put(JSONObject().put("time", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
                .put("title", merchant).put("cents", -cents))
            code.payment = JSONObject().put("result", "支付成功").put("description", "$merchant 消费 ¥$yuan")
            return true
        }
    }
}
