/*
 * Stand-in for the campus network portal (the fixed address in NetworkRepository), served by
 * CampusServer. Like the real portal it knows the device by its online session, not by any app
 * login: it answers /drcom/chkstatus for the "network" entry that is online, as JSONP, with the
 * fields NetworkRepository parses (result, flow in bytes, fee in 1/10000 yuan, oltime in seconds,
 * v4ip). With no session online it answers result 0, as the portal does for a logged-out device.
 */
package stubs

import org.json.JSONObject

object NetworkPortal {
    private val loadedAt = System.currentTimeMillis()

    fun handle(req: Request) {
        if (req.path != "/drcom/chkstatus") return req.reply(404, "no such page: ${req.path}")
        val session = online()
        val status = if (session == null) JSONObject().put("result", 0) else JSONObject()
            .put("result", 1)
            .put("uid", session.getString("account"))
            .put("flow", session.getLong("usedBytes"))
            .put("fee", session.getInt("feeUnits"))
            // The session keeps counting from the time the data was loaded.
            .put("oltime", session.getLong("onlineSeconds") + (System.currentTimeMillis() - loadedAt) / 1000)
            .put("v4ip", session.getString("ip"))
        req.reply(200, "${req.params["callback"].orEmpty()}($status)", "application/javascript; charset=utf-8")
    }

    private fun online(): JSONObject? = sessions().firstOrNull { it.optBoolean("online") }

    /** A device going on or off line with [account], as a test drives it. */
    fun setOnline(account: String, online: Boolean) {
        sessions().filter { it.getString("account") == account }.forEach { it.put("online", online) }
    }

    /** The traffic [account] has used, in bytes; a test adds traffic with [setUsedBytes]. */
    fun usedBytes(account: String): Long = sessions().first { it.getString("account") == account }.getLong("usedBytes")

    fun setUsedBytes(account: String, bytes: Long) {
        sessions().filter { it.getString("account") == account }.forEach { it.put("usedBytes", bytes) }
    }

    private fun sessions(): List<JSONObject> {
        val list = CampusServer.data.getJSONArray("network")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }
}
