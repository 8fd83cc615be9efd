/* Stand-in for the campus app service's message calls (orginfo/getMsgInfo, orginfo/reSendMsgInfo), called by WhistleService. */
package stubs

object WhistleMessages {
    /** True when this request was one of these calls and has been answered. */
    fun handle(req: Request): Boolean = false
}
