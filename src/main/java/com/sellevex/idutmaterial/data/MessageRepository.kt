/*
 * Syncs campus messages from a remote JSON service into a per-account SharedPreferences cache and
 * posts notifications for newly arrived ones. poll drives fetchAll, which first ensures a
 * registered client ID, then asks for pending message IDs, fetches each body through requestJson
 * and parseMessages, and records the failures for retry. poll then merges the result with the
 * cache, saves it and notifies. requestJson sends signed GET requests and turns redirects, 401/403
 * and HTML replies into MessageAuthMissingException, while other failures give null. An optional
 * StringBuilder trace collects a diagnostic summary that is stored after every sync.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.os.Build
import com.sellevex.idutmaterial.notification.MessageNotifications
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

@JvmName("addTo") // same JVM signature as add(trace, text) below otherwise
internal fun StringBuilder?.add(text: String) {
    // A null builder means no trace is being collected, so the text is dropped.
    this?.append(text)
}

private fun CampusMessage.outgoingBy(context: Context): Boolean = false


/**
 * Keeps no in-memory state; everything persistent lives in the message_center_cache preferences
 * file, under the keys below.
 */
object MessageRepository {
    private const val BASE_URL = "https://service.m.dlut.edu.cn/whistlenew/index.php"
    private const val PREFS = "message_center_cache"
    private const val KEY_MESSAGES = "messages"
    private const val KEY_INITIALIZED = "initialized"
    private const val KEY_LAST_TRACE = "last_trace"
    private const val KEY_FAILED_IDS = "failed_ids"
    private const val KEY_MESSAGES_ACCOUNT = "messages_account"
    private const val KEY_CLIENT_ID = "client_id"
    private const val KEY_CLIENT_ACCOUNT = "client_account"
    private const val KEY_CLIENT_REGISTERED = "client_registered"
    /**
     * Upper bound on cached and displayed messages; poll keeps only the newest 300 by timeMillis.
     */
    private const val MAX_CACHE = 300

    /** 上次拉不到正文的 ID，下次重试 */
    private fun loadFailedIds(context: Context): List<String> =
        (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_FAILED_IDS, null) ?: "")
            .split('|').filter { it.isNotBlank() }.takeLast(50)

    /**
     * Overwrites the whole stored list, so IDs that succeeded on this pass drop out; only the last
     * 50 are kept, joined by '|'.
     */
    private fun saveFailedIds(context: Context, ids: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_FAILED_IDS, ids.takeLast(50).joinToString("|")).apply()
    }

    /**
     * 保证本设备有一个固定 client_id，并按账号向服务端注册一次（setClientId）。
     * 注册成功后记下账号，之后复用同一 ID。
     */
    private fun ensureClientId(context: Context, skey: String, trace: StringBuilder? = null): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank stored value is treated as missing, so a fresh ID is generated.
        var clientId = prefs.getString(KEY_CLIENT_ID, null)?.takeIf { it.isNotBlank() }
        if (clientId == null) {
            // A random UUID with its dashes removed, 32 hex characters; it is persisted at once so
            // every later call reuses it.
            clientId = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString(KEY_CLIENT_ID, clientId).apply()
        }
        // Uses the same preference order as accountId(): student number first, then user ID.
        val accountId = AuthManager.studentNumber(context).orEmpty()
            .ifBlank { AuthManager.userId(context).orEmpty() }
        // With no known account the ID is returned unregistered, and registration is attempted
        // again on a later call.
        if (accountId.isBlank()) return clientId
        // Registration counts only if it was done for this same account, so switching accounts
        // triggers a new setClientId.
        val registered = prefs.getBoolean(KEY_CLIENT_REGISTERED, false) &&
                prefs.getString(KEY_CLIENT_ACCOUNT, "").orEmpty() == accountId
        if (!registered) {
            val encId = enc(clientId)
            // client_id 与 client_id_ex 取同一值，同时带 os_type。
            val query = "m=user&a=setClientId&client_id=$encId&client_id_ex=$encId&os_type=android"
            add(trace, " | setClientId")
            // Any failure here, including an auth error, is swallowed; the flag stays unset so the
            // next sync retries, and the ID is still returned.
            val json = runCatching { requestJson(context, query, skey, trace) }.getOrNull()
            if (json != null) {
                prefs.edit()
                    .putBoolean(KEY_CLIENT_REGISTERED, true)
                    .putString(KEY_CLIENT_ACCOUNT, accountId)
                    .apply()
            }
        }
        return clientId
    }

    /**
     * 从 reSendMsgInfo 拉取该 client_id 的待收消息 ID 列表。
     *
     * ID 取自响应 data（无 data 对象时取顶层）中的数组字段
     * `msg_id`、`app_msg_id`、`conver_msg_id`。
     */
    private fun fetchPendingIds(
        context: Context, skey: String, clientId: String, trace: StringBuilder? = null,
    ): List<String> {
        val query = "m=orginfo&a=reSendMsgInfo&client_id=${enc(clientId)}&is_load_idphoto=1"
        // Only the first six characters of the client ID go into the trace.
        add(trace, " | reSendMsgInfo(client=${clientId.take(6)}…)")
        // A failed or non-OK response yields no pending IDs, but an auth failure still propagates
        // as MessageAuthMissingException.
        val json = requestJson(context, query, skey, trace) ?: return emptyList()
        val data = json.optJSONObject("data") ?: json
        add(trace, " data键=${data.keys().asSequence().take(12).joinToString(",")}")
        val out = mutableListOf<String>()
        // Arrays are merged in this order, blanks are skipped and duplicates are removed at the
        // end, e.g. msg_id [a,b] and app_msg_id [b,c] give [a,b,c].
        for (key in listOf("msg_id", "app_msg_id", "conver_msg_id")) {
            val arr = data.optJSONArray(key) ?: continue
            for (i in 0 until arr.length()) {
                val v = arr.optString(i)
                if (v.isNotBlank()) out += v
            }
        }
        return out.distinct()
    }

    /** 走 getMsgInfo 取单条完整正文（msg_id=待收 ID）。 */
    private fun fetchMessage(context: Context, skey: String, msgId: String, trace: StringBuilder? = null): CampusMessage? {
        // Null when the request fails or returns a non-OK response; auth errors propagate to the
        // caller.
        val json = requestJson(context, "m=orginfo&a=getMsgInfo&msg_id=${enc(msgId)}", skey, trace) ?: return null
        val parsed = parseMessages(json, context)
        // 优先取 remoteId 或 id 与请求的 msg_id 相同的一条，否则取第一条。
        return parsed.firstOrNull { it.remoteId == msgId || it.id == msgId } ?: parsed.firstOrNull()
    }

    /** 按需拉取单条详情，并把补全结果写回缓存。 */
    suspend fun fetchDetail(context: Context, message: CampusMessage): CampusMessage? =
        withContext(Dispatchers.IO) {
            // Uses remoteId, else the id when it is non-blank and has no '_'. IDs synthesized in
            // parseMessage always contain '_' from the seed separators, so they are never sent as
            // a server msg_id.
            val remoteId = message.remoteId ?: message.id.takeIf { it.isNotBlank() && '_' !in it } ?: return@withContext null
            val skey = AuthManager.skey(context).orEmpty()
            // Throws instead of returning null, so callers can tell "needs login" apart from "no
            // detail available".
            if (skey.isBlank()) throw MessageAuthMissingException()
            val detail = fetchMessage(context, skey, remoteId) ?: return@withContext null
            // Blank title or source and a non-positive time in the detail fall back to the list
            // version; content, read state and the other fields come from the detail.
            val merged = detail.copy(
                id = message.id,    // 保持缓存中的 id
                title = detail.title.ifBlank { message.title },
                source = detail.source.ifBlank { message.source },
                timeMillis = detail.timeMillis.takeIf { it > 0 } ?: message.timeMillis,
                remoteId = remoteId,
            )
            // Only replaces an entry already in this account's cache; a message that is not cached
            // is returned but not stored.
            val cached = loadCache(context)
            if (cached.any { it.id == message.id }) {
                saveCache(context, cached.map { if (it.id == message.id) merged else it })
            }
            merged
        }

    /**
     * 拉取信号 → 待收 ID → 正文的增量流程：
     * 1. 注册本机 client_id（按账号一次性）
     * 2. reSendMsgInfo(client_id) 取待收消息 ID 列表
     * 3. getMsgInfo 逐条取完整正文（拉不到的记入 failed_ids 下次重试）
     * 4. 以本地已留存的 id 集合为门做 diff，**只有真正新到达**才触发提示。
     */
    suspend fun poll(context: Context, notifyNew: Boolean = true): MessageFeed = withContext(Dispatchers.IO) {
        // Read before fetching, so it serves both as the fallback feed on error and as the set of
        // IDs already seen.
        val oldMessages = loadCache(context)
        // 每次同步留存一条轻量诊断摘要，便于排错。
        val trace = StringBuilder()
        // Stores the trace under last_trace and logs it when diagnostics are enabled; it is called
        // on every exit path, so each sync leaves a summary.
        fun saveTrace(): String? {
            val text = trace.toString()
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAST_TRACE, text).apply()
            if (Diagnostics.enabled(context)) Diagnostics.log(context, "消息同步$text")
            return text
        }
        val messages = try {
            fetchAll(context, trace)
        } catch (error: MessageAuthMissingException) {
            trace.append("| 登录态缺失")
            // The cache is left untouched; fromCache is true only when there are cached messages
            // to show.
            return@withContext MessageFeed(oldMessages, oldMessages.count { !it.isRead }, oldMessages.isNotEmpty(), "登录后查看消息", saveTrace())
        } catch (error: Exception) {
            // Any other failure, including MessageNetworkException, likewise returns the cached
            // list unchanged with a retry message.
            trace.append("| 异常 ").append(error.javaClass.simpleName)
            return@withContext MessageFeed(oldMessages, oldMessages.count { !it.isRead }, oldMessages.isNotEmpty(), "暂时无法获取消息，请稍后重试", saveTrace())
        }
        // 增量判定：与本地已留存 id 集 diff，只有真正新到达的才触发提示。
        val seen = oldMessages.map { it.id }.toSet()
        // Comparison is by id only, so a refetched message with changed fields is not counted as
        // new.
        val fresh = messages.filter { it.id !in seen }
        // 展示：本次快照 + 旧缓存并集（保留不在本次快照里的旧消息）。
        val snapshotIds = messages.map { it.id }.toSet()
        // Fetched copies replace cached ones with the same id. Example: cache {a,b} and fetch
        // {b,c} give fresh [c] and a display of b, c from the fetch plus a from the cache, sorted
        // newest first.
        val ui = (messages + oldMessages.filter { it.id !in snapshotIds })
            .sortedByDescending { it.timeMillis }
            .take(MAX_CACHE)
        trace.append(" => 新到 ").append(fresh.size).append(" 条，收件箱 ").append(ui.size).append(" 条")
        // Read before the flag is set below, so the first successful sync after install or
        // clearCache posts no notifications even though everything looks new.
        val initialized = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_INITIALIZED, false)
        // Also stamps the cache with the current account, which loadCache checks.
        saveCache(context, ui)
        // 通知只针对真正新到达的消息（fresh 已按 id 去重，不会重复提示旧消息）。
        if (notifyNew && initialized && AppSettings.isMessageNotifyEnabled(context)) {
            // At most five notifications per sync, taken in fetch order; a failure posting one
            // does not stop the others or the sync.
            fresh.take(5).forEach { message ->
                runCatching { MessageNotifications.notifyNew(context, message) }
            }
        }
        if (!initialized) {
            // Set only after a successful fetch, since the error paths return earlier.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_INITIALIZED, true).apply()
        }
        // fromCache is false because this list comes from a successful fetch, even though older
        // cached messages are merged in.
        MessageFeed(ui, ui.count { !it.isRead }, false, syncTrace = saveTrace())
    }

    /**
     * Empty when no account is known or when the stored cache belongs to a different account.
     */
    fun cached(context: Context): List<CampusMessage> = loadCache(context)

    /**
     * Removing KEY_INITIALIZED makes the next successful poll behave as a first sync and stay
     * silent; the client ID and failed IDs are kept.
     */
    fun clearCache(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_MESSAGES).remove(KEY_MESSAGES_ACCOUNT).remove(KEY_INITIALIZED).apply()
    }

    private fun fetchAll(context: Context, trace: StringBuilder? = null): List<CampusMessage> {
        val skey = AuthManager.skey(context).orEmpty()
        if (skey.isBlank()) throw MessageAuthMissingException()
        // Must run first, because its result is the client_id passed to reSendMsgInfo.
        val clientId = ensureClientId(context, skey, trace)
        // 待收 ID = 上次失败(failed_ids) + 本次 reSendMsgInfo。正文由 getMsgInfo 按 ID 取。
        val pendingIds = (loadFailedIds(context) + fetchPendingIds(context, skey, clientId, trace)).distinct()
        add(trace, " 待收ID ${pendingIds.size}")
        val stillFailed = mutableListOf<String>()
        val mine = AuthManager.userId(context).orEmpty()
        val out = mutableListOf<CampusMessage>()
        // Caps the number of getMsgInfo requests per sync at 30.
        for (id in pendingIds.take(30)) {
            // runCatching also swallows MessageAuthMissingException here, so an auth error on one
            // message marks that ID failed instead of aborting the sync.
            val msg = runCatching { fetchMessage(context, skey, id, trace) }.getOrNull()
            if (msg == null) { stillFailed += id; continue }
            // 仅收件箱有意义：去自己发出的、去所有者为自己的（我发出被回写的消息）。
            if (msg.outgoing) continue
            // Applied only when the user ID is known; a message with a null sendUid is never
            // dropped by this check.
            if (mine.isNotBlank() && msg.sendUid == mine) continue
            out += msg
        }
        // Replaces the stored retry list with exactly this pass's failures.
        saveFailedIds(context, stillFailed)
        // Counted as attempted minus failed, so outgoing or own messages that were skipped still
        // count as successes.
        add(trace, " 正文成功 ${pendingIds.take(30).size - stillFailed.size}")
        val seen = HashSet<String>()
        // Keeps the first message per id, since HashSet.add returns false for repeats; two
        // requested IDs that parse to the same message leave one entry.
        return out.filter { seen.add(it.id) }
    }

    private fun requestJson(context: Context, query: String, skey: String, trace: StringBuilder? = null): JSONObject? {
        val url = buildUrl(context, query)
        // Any failure while opening, configuring or signing the connection is reported as
        // MessageNetworkException.
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Timeouts are in milliseconds: 7 s to connect and 10 s to read.
                connectTimeout = 7000
                readTimeout = 10000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Android/${Build.VERSION.RELEASE}")
                // The session key travels both as the whistlekey cookie and as the trideskey
                // header.
                setRequestProperty("Cookie", "whistlekey=$skey")
                setRequestProperty("trideskey", skey)
                // 按查询串为请求附加签名
                WhistleSigner.apply(this, url.substringAfter('?'))
            }
        } catch (_: Exception) {
            throw MessageNetworkException()
        }
        return try {
            // Reading responseCode sends the request; an I/O failure here lands in the generic
            // catch below and gives null, not MessageNetworkException.
            val code = connection.responseCode
            add(trace, " http=$code")
            // Redirects and 401/403 are treated as a lost login rather than an ordinary failure.
            if (code in 300..399 || code == 401 || code == 403) throw MessageAuthMissingException()
            // Any other non-2xx code gives null, which callers treat as a failed fetch.
            if (code !in 200..299) return null
            val body = connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: return null
            // An HTML body is treated as a lost login even when the status is 2xx.
            if (body.trimStart().startsWith("<")) {
                add(trace, " 返回HTML")
                throw MessageAuthMissingException()
            }
            // The return inside getOrElse leaves requestJson itself; the finally block still
            // disconnects.
            val json = runCatching { JSONObject(body) }.getOrElse {
                add(trace, " 非JSON:${body.take(60).replace('\n', ' ')}")
                return null
            }
            // 用响应更新服务端时间。
            WhistleSigner.updateServerTime(json)
            // A missing ret or errcode reads as 0, so a response without them is accepted as OK.
            val ret = json.optInt("ret", 0)
            val errcode = json.optInt("errcode", 0)
            val ok = ret == 0 && errcode == 0
            add(
                trace,
                if (ok) " ok data=${dataType(json.opt("data"))}"
                else " ret=$ret errcode=$errcode msg=${json.optString("msg").take(60)} data=${dataType(json.opt("data"))}",
            )
            if (!ok) return null
            json
        } catch (error: MessageAuthMissingException) {
            // Rethrown so the generic catch below does not turn an auth failure into null.
            throw error
        } catch (error: Exception) {
            add(trace, " 异常:${error.javaClass.simpleName}")
            null
        } finally {
            // Runs on every path, including the early returns and the rethrow.
            connection.disconnect()
        }
    }

    /**
     * Used only for the trace: it gives up to 10 object keys, the array length or the value's
     * class name.
     */
    private fun dataType(value: Any?): String = when (value) {
        null -> "无"
        is JSONObject -> "对象" + value.keys().asSequence().take(10).joinToString(",", "{", "}")
        is JSONArray -> "数组[${value.length()}]"
        else -> value::class.java.simpleName
    }

    private fun buildUrl(context: Context, query: String): String {
        // The caller's query is placed before these fixed device and account parameters in the
        // final URL.
        val params = buildString {
            append("school=dlut")
            append("&device_type=android")
            append("&platform=android")
            append("&uid=0")
            append("&app_version=3.3.12")
            val uid = AuthManager.userId(context).orEmpty()
            // aid, student_number and verify are added only when present, while identity defaults
            // to student.
            if (uid.isNotBlank()) append("&aid=").append(enc(uid))
            append("&city_id=10")
            append("&identity=").append(enc(AuthManager.identity(context).orEmpty().ifBlank { "student" }))
            val studentNumber = AuthManager.studentNumber(context).orEmpty()
            if (studentNumber.isNotBlank()) append("&student_number=").append(enc(studentNumber))
            AuthManager.verify(context)?.takeIf { it.isNotBlank() }?.let { append("&verify=").append(enc(it)) }
        }
        return "$BASE_URL?$query&$params"
    }

    private fun parseMessages(root: JSONObject, context: Context): List<CampusMessage> {
        val data = root.opt("data")
        val rawMessages = mutableListOf<JSONArray>()
        // Recursively gathers every array found under the known list keys, and under each object's
        // own data field; the identity checks skip a child that is the same object.
        fun collect(value: Any?) {
            when (value) {
                is JSONArray -> rawMessages += value
                is JSONObject -> {
                    listOf("msg_info", "msgInfo", "list_data", "listData", "list", "messages", "message_list", "notice_list", "noticeList", "rows")
                        .forEach { key ->
                            when (val child = value.opt(key)) {
                                is JSONArray -> rawMessages += child
                                is JSONObject -> if (child !== value) collect(child)
                            }
                        }
                    value.opt("data")?.takeIf { it !== value }?.let(::collect)
                }
                else -> Unit
            }
        }
        // Searches data first; the whole root is searched only if data yields no arrays, e.g. when
        // the list sits at the top level.
        collect(data)
        if (rawMessages.isEmpty()) collect(root)

        val result = mutableListOf<CampusMessage>()
        for (array in rawMessages) {
            for (index in 0 until array.length()) {
                // Non-object array entries are skipped.
                val item = array.optJSONObject(index) ?: continue
                parseMessage(item, context)?.let(result::add)
            }
        }
        // When no array produced a message, the data object, or else the root, is parsed as a
        // single message.
        if (result.isEmpty()) {
            (data as? JSONObject ?: root).let { parseMessage(it, context)?.let(result::add) }
        }
        return result
    }

    private fun parseMessage(obj: JSONObject, context: Context): CampusMessage? {
        // The first non-blank of msg_id, msgId and id is used; optString returns an empty string
        // for a missing key.
        val rawId = obj.optString("msg_id").ifBlank { obj.optString("msgId") }.ifBlank { obj.optString("id") }
        val title = decode(obj.optString("title").ifBlank { obj.optString("msg_title") }).ifBlank { "新消息" }
        val content = extractContent(obj)
        if (rawId.isBlank() && title.isBlank() && content.isBlank()) return null
        val appInfo = obj.optJSONObject("app_info")
        // The source falls back from the app name to the sender's name, then to a fixed default.
        val source = appInfo?.optString("app_name")?.takeIf { it.isNotBlank() }
            ?: obj.optString("app_name").takeIf { it.isNotBlank() }
            ?: obj.optJSONObject("user_info")?.optString("name")?.takeIf { it.isNotBlank() }
            ?: "学校消息"
        // msg_type takes precedence over msgType; if both are missing the type is 0 and gets 0's
        // label.
        val type = typeLabel(obj.optInt("msg_type", obj.optInt("msgType", 0)))
        // The literal text "null" counts as absent, because org.json's optString renders a JSON
        // null that way.
        val sendUid = obj.optString("send_uid").takeIf { it.isNotBlank() && it != "null" }
        val outgoing = obj.optInt("is_send_flag", obj.optInt("isSendFlag", 0)) == 1
        // Takes the largest of these time fields, with missing ones counting as 0, then converts
        // seconds to milliseconds when needed.
        val time = listOf(
            obj.optLong("send_time", 0L),
            obj.optLong("create_time", 0L),
            obj.optLong("recv_time", 0L),
            obj.optLong("time", 0L),
            obj.optLong("timestamp", 0L),
        ).maxOrNull()?.let(::normalizeTime) ?: 0L
        // Accepts a boolean, any non-zero number, or the strings "1" and "true"; anything else
        // counts as unread.
        val read = when (val value = obj.opt("is_read") ?: obj.opt("isRead")) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> false
        }
        // Example: title "Exam", time 0, source "X" and empty content give the seed "Exam_0_X_",
        // so the same message maps to the same id on every sync.
        val stableSeed = "${title}_${time}_${source}_${content.take(24)}"
        // Whitespace becomes '_' and the result is cut to 80 characters; this applies only when
        // there is no server ID.
        val stableId = rawId.ifBlank { stableSeed.replace(Regex("\\s+"), "_").take(80) }
        return CampusMessage(
            id = stableId,
            title = title,
            content = content,
            source = source,
            timeMillis = time,
            isRead = read,
            type = type,
            sendUid = sendUid,
            outgoing = outgoing,
            remoteId = rawId.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Merges text from many possible fields into one string, one piece per line, skipping pieces
     * already contained in the result.
     */
    private fun extractContent(obj: JSONObject): String {
        var result = ""
        // Decodes and trims each piece and drops blank or "null" ones; e.g. adding "b" after "abc"
        // leaves "abc", because the substring is already present.
        fun add(value: String?) {
            val text = decode(value.orEmpty()).trim()
            if (text.isBlank() || text == "null") return
            result = when {
                result.isBlank() -> text
                !result.contains(text) -> result.trimEnd() + "\n" + text
                else -> result
            }
        }

        // The as? String cast ignores non-string values, so an array stored under message is
        // handled by the array pass below.
        listOf(
            "msg_content", "content", "message", "msg_html", "content_html", "rich_content",
            "richContent", "body", "text", "summary",
        ).forEach { key -> (obj.opt(key) as? String)?.let { add(it) } }
        // Nested objects are flattened by recursing into extractContent.
        listOf("notice_content", "noticeContent", "content_info", "contentInfo", "msg_info", "msgInfo", "data", "message_info", "messageInfo")
            .forEach { key -> (obj.opt(key) as? JSONObject)?.let { add(extractContent(it)) } }
        // Non-blank array elements are joined line by line into one piece.
        listOf("message", "rich_message", "richMessage", "et_link", "img_path", "imgPath").forEach { key ->
            obj.optJSONArray(key)?.let { array ->
                add((0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }.joinToString("\n"))
            }
        }
        (obj.optJSONArray("file") ?: obj.optJSONArray("files"))?.let { array ->
            add((0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let {
                    // Each file becomes "name url", leaving out whichever part is blank; an entry
                    // with neither part is dropped.
                    listOf(
                        it.optString("file_name").ifBlank { it.optString("name") },
                        it.optString("url").ifBlank { it.optString("file_url") },
                    ).map(String::trim).filter(String::isNotBlank).joinToString(" ").takeIf(String::isNotBlank)
                }
            }.joinToString("\n"))
        }

        val normalized = result.trim()
        // If the merged text is itself JSON, an encoded object is parsed and its content extracted
        // instead; a parse failure keeps the text.
        if (normalized.startsWith("{") || normalized.startsWith("[")) {
            runCatching {
                val any = JSONTokener(normalized).nextValue()
                // Only an object replaces the text; a JSON array keeps the raw string.
                if (any is JSONObject) return extractContent(any)
            }
        }
        return normalized
    }

    /**
     * URLDecoder turns '+' into a space and throws on a malformed escape, in which case the
     * original text is kept.
     */
    private fun decode(value: String): String = if (value.isBlank() || value == "null") {
        ""
    } else {
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
    }

    /**
     * Values below 10^12 are taken as seconds, e.g. 1700000000 becomes 1700000000000; larger
     * values pass through as milliseconds.
     */
    private fun normalizeTime(value: Long): Long = when {
        value <= 0 -> 0
        value < 1_000_000_000_000L -> value * 1000
        else -> value
    }

    /**
     * Any code not listed here gets the generic message label.
     */
    private fun typeLabel(type: Int): String = when (type) {
        0 -> "通知"
        1 -> "私信"
        2 -> "应用消息"
        4 -> "校内消息"
        100 -> "系统消息"
        else -> "消息"
    }

    /**
     * Form-style encoding, so spaces become '+'.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun loadCache(context: Context): List<CampusMessage> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val accountId = accountId(context)
        // The cache is bound to the account that wrote it; a different or unknown account gets an
        // empty list instead of another account's messages.
        if (accountId.isBlank()
            || prefs.getString(KEY_MESSAGES_ACCOUNT, "").orEmpty() != accountId
        ) return emptyList()
        val raw = prefs.getString(KEY_MESSAGES, null) ?: return emptyList()
        // A corrupt stored JSON string gives an empty list rather than an exception.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val obj = array.optJSONObject(index) ?: continue
                    add(
                        CampusMessage(
                            id = obj.optString("id"),
                            title = obj.optString("title"),
                            content = obj.optString("content"),
                            source = obj.optString("source"),
                            timeMillis = obj.optLong("time", 0),
                            isRead = obj.optBoolean("read", false),
                            type = obj.optString("type"),
                            sendUid = obj.optString("sendUid").takeIf(String::isNotBlank),
                            outgoing = obj.optBoolean("outgoing", false),
                            remoteId = obj.optString("remoteId").takeIf(String::isNotBlank),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * A null sendUid or remoteId is stored as an empty string, which loadCache maps back to null.
     */
    private fun saveCache(context: Context, messages: List<CampusMessage>) {
        val array = JSONArray()
        messages.forEach { msg ->
            array.put(
                JSONObject().apply {
                    put("id", msg.id)
                    put("title", msg.title)
                    put("content", msg.content)
                    put("source", msg.source)
                    put("time", msg.timeMillis)
                    put("read", msg.isRead)
                    put("type", msg.type)
                    put("sendUid", msg.sendUid ?: "")
                    put("outgoing", msg.outgoing)
                    put("remoteId", msg.remoteId ?: "")
                },
            )
        }
        // The owning account is written in the same edit as the list, so loadCache's account check
        // matches what was saved.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MESSAGES, array.toString())
            .putString(KEY_MESSAGES_ACCOUNT, accountId(context)).apply()
    }

    /**
     * Trimmed, so stray whitespace in the stored numbers does not cause an account mismatch.
     */
    private fun accountId(context: Context): String =
        AuthManager.studentNumber(context).orEmpty()
            .ifBlank { AuthManager.userId(context).orEmpty() }
            .trim()
}

/** 向可选的诊断摘要追加一段文本。 */
internal fun add(trace: StringBuilder?, text: String) {
    // Called as add(trace, text) throughout the repository; a null trace makes it a no-op.
    trace?.append(text)
}
