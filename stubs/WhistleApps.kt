/* Stand-in for the campus app service's app-list queries (SchoolAppRepository, OfficialAppRepository), called by WhistleService. */
package stubs

object WhistleApps {
    /** True when this request was one of these calls and has been answered. */
    fun handle(req: Request): Boolean = false
}
