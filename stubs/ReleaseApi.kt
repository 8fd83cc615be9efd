/*
 * Stand-in for the release API (api.github.com and the mirror prefixes in UpdateRepository), served
 * by CampusServer: the latest release of the repository in the data's "release" section and its
 * file. A mirror (gh-proxy.com/https://api.github.com/...) carries the real URL as its path.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

object ReleaseApi {
    /** Set to false by a test to take the release host and its mirrors off the network. */
    @Volatile var reachable = true

    private val release: JSONObject get() = CampusServer.data.getJSONObject("release")

    /** The latest release's tag; a test publishes another release by setting it. */
    var tagName: String
        get() = release.getString("tag_name")
        set(value) { release.put("tag_name", value) }

    val notes: String get() = release.getString("body")

    fun handle(req: Request) {
        // An unreachable host gives the client a broken connection, not an HTTP status.
        if (!reachable) { req.ex.close(); return }
        val target = if (req.path.startsWith("/http")) req.path.removePrefix("/") else req.url
        val host = target.substringAfter("://").substringBefore('/')
        val path = "/" + target.substringAfter("://").substringAfter('/').substringBefore('?')
        val repo = release.getString("repo")
        val tag = release.getString("tag_name")
        when {
            host == "api.github.com" && path == "/repos/$repo/releases/latest" -> req.json(
                JSONObject()
                    .put("tag_name", tag)
                    .put("body", release.getString("body"))
                    .put("assets", JSONArray().put(JSONObject()
                        .put("name", release.getString("asset"))
                        .put("browser_download_url", "https://github.com/$repo/releases/download/$tag/${release.getString("asset")}")))
            )
            host == "github.com" && path == "/$repo/releases/download/$tag/${release.getString("asset")}" ->
                req.reply(200, file(), "application/vnd.android.package-archive")
            else -> req.reply(404, "Not Found")
        }
    }

    /** The release's file: its size from the data, its bytes from the tag, so each release has its own. */
    fun file(): ByteArray {
        val seed = tagName.toByteArray()
        return ByteArray(release.getInt("size")) { seed[it % seed.size] }
    }
}
