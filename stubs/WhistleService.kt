/* Stand-in for the campus app service (service.m.dlut.edu.cn/whistlenew/index.php), served by CampusServer. */
package stubs

object WhistleService {
    fun handle(req: Request) {
        // The parts of the service that other areas of the app call answer first, each in its own file.
        if (WhistleMessages.handle(req) || WhistleApps.handle(req) || WhistleVirtualCard.handle(req)) return
        req.reply(404, "not served yet: ${req.url}")
    }
}
