/*
 * Stand-in for the campus app service's message calls (orginfo/reSendMsgInfo, orginfo/getMsgInfo),
 * called by WhistleService. The messages are the "messages" section of campus-data.json, one
 * object per message: id, account (student number), title, content, source, type, time (epoch
 * seconds), read. reSendMsgInfo hands a push client registered for the account (WhistleService's
 * setClientId) the ids of the account's messages it hasn't been handed yet, newest first;
 * getMsgInfo gives one of the account's messages in full.
 */
package stubs

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object WhistleMessages {
    /**
     * A test sets an HTTP status here to make every message call fail with it, e.g. 500 for a
     * broken server or 403 for a gateway that turns the app's session away.
     */
    @Volatile var failWith: Int? = null

    private val calls = setOf("orginfo/reSendMsgInfo", "orginfo/getMsgInfo")

    // "student number|client_id" -> the message ids that client has been handed.
    private val handedOut = mutableMapOf<String, MutableSet<String>>()

    /** True when this request was one of these calls and has been answered. */
    fun handle(req: Request): Boolean {
        if ("${req.params["m"]}/${req.params["a"]}" !in calls) return false
        failWith?.let { code ->
            req.reply(code, "message service unavailable")
            return true
        }
        val account = WhistleService.accountFor(req) ?: run {
            WhistleService.lostLogin(req)
            return true
        }
        synchronized(this) {
            if (req.params["a"] == "reSendMsgInfo") reSend(req, account) else getMsgInfo(req, account.getString("student_number"))
        }
        return true
    }

    /** The school sends a new message to an account; returns its id. */
    fun send(account: String, title: String, content: String, source: String = "学校消息"): String = synchronized(this) {
        val list = CampusServer.data.getJSONArray("messages")
        val id = ((0 until list.length()).maxOfOrNull { list.getJSONObject(it).getString("id").toInt() } ?: 10000).plus(1).toString()
        list.put(
            JSONObject().put("id", id).put("account", account).put("title", title).put("content", content)
                .put("source", source).put("type", 0).put("time", System.currentTimeMillis() / 1000).put("read", false),
        )
        id
    }

    private fun messagesOf(account: String): List<JSONObject> {
        val list = CampusServer.data.getJSONArray("messages")
        return (0 until list.length()).map { list.getJSONObject(it) }
            .filter { it.optString("account") == account }
            .sortedByDescending { it.optLong("time") }
    }

    private fun reSend(req: Request, account: JSONObject) {
        val clientId = req.params["client_id"].orEmpty()
        val registered = account.optJSONArray("client_ids")
        if (registered == null || (0 until registered.length()).none { registered.optString(it) == clientId }) {
            req.json(JSONObject().put("ret", 1).put("errcode", 40002).put("errmsg", "client_id 未注册"))
            return
        }
        val student = account.getString("student_number")
        val given = handedOut.getOrPut("$student|$clientId") { mutableSetOf() }
        val ids = messagesOf(student).map { it.getString("id") }.filter { it !in given }
        given += ids
        WhistleService.ok(req, JSONObject().put("msg_id", JSONArray(ids)))
    }

    private fun getMsgInfo(req: Request, account: String) {
        val msg = messagesOf(account).firstOrNull { it.getString("id") == req.params["msg_id"] }
        if (msg == null) {
            req.json(JSONObject().put("ret", 1).put("errcode", 40004).put("errmsg", "消息不存在"))
            return
        }
        // The service sends title and text URL-encoded.
        val info = JSONObject()
            .put("msg_id", msg.getString("id"))
            .put("title", URLEncoder.encode(msg.getString("title"), "UTF-8"))
            .put("msg_content", URLEncoder.encode(msg.getString("content"), "UTF-8"))
            .put("app_name", msg.getString("source"))
            .put("msg_type", msg.optInt("type"))
            .put("send_time", msg.getLong("time"))
            .put("is_read", if (msg.optBoolean("read")) 1 else 0)
        WhistleService.ok(req, JSONObject().put("msg_info", JSONArray().put(info)))
    }
}
