/* Stand-in for the campus app service's virtual card calls (VirtualCardRepository), called by WhistleService. */
package stubs

object WhistleVirtualCard {
    /** True when this request was one of these calls and has been answered. */
    fun handle(req: Request): Boolean = false
}
