/* Stand-in for the campus app service's app-list queries (SchoolAppRepository, OfficialAppRepository), called by WhistleService. */
package stubs

import org.json.JSONArray
import org.json.JSONObject

/**
 * m=app&a=opening lists the apps of campus-data.json's "officialApps" page by page (offset, limit,
 * total); m=app&a=search filters them by name. list_type=opening keeps the apps marked opening,
 * type=popularity|time sorts, category other than "all" filters, and an app with "identities"
 * shows only to accounts of those identities. A request without a known session loses its login.
 */
object WhistleApps {
    /** Set by a test to make every app-list query fail with HTTP 503, as an unreachable server does. */
    @Volatile var down = false

    /** True when this request was one of these calls and has been answered. */
    fun handle(req: Request): Boolean {
        val p = req.params
        if (p["m"] != "app" || (p["a"] != "opening" && p["a"] != "search")) return false
        if (down) {
            req.reply(503, "service unavailable")
            return true
        }
        val account = WhistleService.accountFor(req)
        if (account == null) {
            WhistleService.lostLogin(req)
            return true
        }
        val identity = account.optString("identity").ifBlank { "student" }
        val all = CampusServer.data.getJSONArray("officialApps")
        var apps = (0 until all.length()).map { all.getJSONObject(it) }.filter { app ->
            val ids = app.optJSONArray("identities")
            ids == null || (0 until ids.length()).any { ids.getString(it) == identity }
        }
        if (p["list_type"] == "opening") apps = apps.filter { it.optBoolean("opening") }
        p["category"]?.takeIf { it.isNotBlank() && it != "all" }?.let { c -> apps = apps.filter { it.optString("category") == c } }
        if (p["a"] == "search") {
            val name = p["name"].orEmpty()
            apps = apps.filter { it.optString("app_name").contains(name) }
        }
        when (p["type"]) {
            "popularity" -> apps = apps.sortedByDescending { it.optInt("popularity") }
            "time" -> apps = apps.sortedByDescending { it.optString("time") }
        }
        val offset = p["offset"]?.toIntOrNull() ?: 0
        val limit = p["limit"]?.toIntOrNull() ?: 20
        val page = JSONArray()
        apps.drop(offset).take(limit).forEach { app ->
            page.put(JSONObject(app, arrayOf("app_id", "app_name", "type", "url", "open_with", "icon", "category", "describe")))
        }
        WhistleService.ok(req, JSONObject().put("list_data", page).put("total", apps.size))
        return true
    }
}
