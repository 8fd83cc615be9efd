/* Stand-in for the campus network portal (the fixed address in NetworkRepository), served by CampusServer. */
package stubs

object NetworkPortal {
    fun handle(req: Request) {
        req.reply(404, "not served yet: ${req.url}")
    }
}
