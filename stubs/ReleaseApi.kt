/* Stand-in for the release API (api.github.com and the mirror prefixes in UpdateRepository), served by CampusServer. */
package stubs

object ReleaseApi {
    fun handle(req: Request) {
        req.reply(404, "not served yet: ${req.url}")
    }
}
