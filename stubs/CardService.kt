/* Stand-in for the card service (lightapp.m.dlut.edu.cn), served by CampusServer. */
package stubs

object CardService {
    fun handle(req: Request) {
        req.reply(404, "not served yet: ${req.url}")
    }
}
