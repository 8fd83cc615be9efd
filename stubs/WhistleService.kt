/* Stand-in for the campus app service (service.m.dlut.edu.cn/whistlenew/index.php), served by CampusServer. */
package stubs

object WhistleService {
    fun handle(req: Request) {
        req.reply(404, "not served yet: ${req.url}")
    }
}
