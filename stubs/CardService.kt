/*
 * Stand-in for the card service (lightapp.m.dlut.edu.cn), served by CampusServer. The balance of
 * the account the request belongs to (WhistleService.accountFor: its whistlekey, else its verify) is the sum of its
 * ledger in the "cards" section; payments at a card reader (WhistleVirtualCard.pay) add to it.
 * An unknown session gets errcode 401, which CardRepository does not parse as a balance.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

object CardService {
    fun handle(req: Request) {
        if (req.path != "/api/library/library/ecard") return req.reply(404, "no such page: ${req.path}")
        val ledger = WhistleService.accountFor(req)?.let { ledger(it.getString("student_number")) }
            ?: return req.json(JSONObject().put("errcode", 401).put("errmsg", "请先登录"))
        val items = (0 until ledger.length()).map { ledger.getJSONObject(it) }
        val cents = items.sumOf { it.getLong("cents") }
        val entry = JSONObject()
            .put("title", "玉兰卡余额")
            .put("value", "¥" + java.math.BigDecimal.valueOf(cents, 2).toPlainString())
            .put("last_time", items.maxOfOrNull { it.getString("time") } ?: "")
        req.json(JSONObject().put("errcode", 0).put("data", JSONArray().put(entry)))
    }

    /** The account's ledger, or null when the account has no card. */
    fun ledger(account: String): JSONArray? {
        val cards = CampusServer.data.getJSONArray("cards")
        return (0 until cards.length()).map { cards.getJSONObject(it) }
            .firstOrNull { it.getString("account") == account }?.getJSONArray("ledger")
    }
}
