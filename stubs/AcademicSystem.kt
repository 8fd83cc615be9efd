/* Stand-in for the academic system (jxgl.dlut.edu.cn), served by CampusServer. */
package stubs

object AcademicSystem {
    fun handle(req: Request) {
        req.reply(404, "not served yet: ${req.url}")
    }
}
