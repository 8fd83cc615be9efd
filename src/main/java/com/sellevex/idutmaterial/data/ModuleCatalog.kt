/*
 * Holds the app's fixed catalog of campus services as a singleton. String constants supply the
 * entry URLs, and `modules` builds the full list of `CampusModule` entries, each tagged with a
 * `ModuleCategory`, an icon and an optional note. `quickAccess` is derived from `modules` by
 * keeping only entries whose id is in a fixed id set, so it depends on `modules` already being
 * built and keeps that list's order. `byId` scans the same list and returns the first entry with a
 * matching id, or null if none matches; every id in the list is distinct, so at most one can
 * match.
 */
package com.sellevex.idutmaterial.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Wifi

/**
 * As a Kotlin object this is created once, on first access, and its properties are initialized top
 * to bottom. `quickAccess` must stay below `modules`, because filtering a list that has not been
 * assigned yet would fail during initialization.
 */
object ModuleCatalog {

    // ==================== URL 常量 ====================

    // 统一身份认证登录界面
    const val SSO_LOGIN = "https://sso.dlut.edu.cn/cas/login"
    // 教务管理系统
    const val JXGL = "http://jxgl.dlut.edu.cn/student/ucas-sso/login"
    // 教务管理系统移动版(from=rj)
    const val JXGL_MOBILE = "https://jxgl.dlut.edu.cn/cas-auth/jasig/cas/login?from=rj"
    // 教务管理系统学生首页
    const val JXGL_HOME = "http://jxgl.dlut.edu.cn/student/"
    const val SMART_XUEGONG = ""
    // 教务系统课表页面
    const val JXGL_COURSE = "http://jxgl.dlut.edu.cn/student/for-std/course-table"
    // 教务系统成绩页面
    const val GRADE_URL = "http://jxgl.dlut.edu.cn/student/for-std/grade/sheet"
    const val PROGRAM_URL = "http://jxgl.dlut.edu.cn/student/for-std/program"
    /**
     * Opened by the "exam" module. Like the course table and grade sheet, it sits under the
     * student for-std path on the same host.
     */
    const val EXAM_URL = "http://jxgl.dlut.edu.cn/student/for-std/exam-arrange"

    /**
     * Root of the service hall, opened by the "ehall" module, which is also one of the eight
     * home-page shortcuts.
     */
    const val EHALL = "https://ehall.dlut.edu.cn/"

    /**
     * OAuth 2.0 authorization request asking for a code (`response_type=code`, `scope=base_api`).
     * The `redirect_uri` is percent-encoded because it sits inside a query parameter, and the
     * `state` value comes back unchanged on the redirect.
     */
    const val ECARD_HOME = "https://api.m.dlut.edu.cn/oauth/authorize?client_id=YOUR_ECARD_CLIENT_ID&redirect_uri=https%3A%2F%2Fcard.m.dlut.edu.cn%2Fhomerj%2FopenRjOAuthPage&response_type=code&scope=base_api&state=weishao"

    /**
     * Uses the same authorize endpoint, `client_id`, `scope` and `state` as `NETWORK_SELF`; only
     * the redirect path differs (ticketonline here, nethelp there).
     */
    const val ACTIVITY_SIGNUP = "https://api.m.dlut.edu.cn/oauth/authorize?client_id=YOUR_LIGHTAPP_CLIENT_ID&redirect_uri=https%3a%2f%2flightapp.m.dlut.edu.cn%2fcheck%2fticketonline&response_type=code&scope=base_api&state=dlut"

    /**
     * Opened by the "network" module, the only entry in `modules` that sets `needsLogin` to false.
     */
    const val NETWORK_SELF ="https://api.m.dlut.edu.cn/oauth/authorize?client_id=YOUR_LIGHTAPP_CLIENT_ID&redirect_uri=https%3a%2f%2flightapp.m.dlut.edu.cn%2fcheck%2fnethelp&response_type=code&scope=base_api&state=dlut"

    /**
     * CAS login with a percent-encoded `service` parameter: after sign-in, the CAS server
     * redirects the browser to that service URL, on port 443, with a ticket appended.
     */
    const val LIBRARY_BORROW = "https://sso.dlut.edu.cn/cas/login?service=https%3A%2F%2Fopac.lib.dlut.edu.cn%3A443%2Fmeta-local%2Fopac%2Fcas%2Frosetta&from=rj"
    // ==================== 模块列表 ====================

    val modules: List<CampusModule> = listOf(

        // ===== 学习 =====
        CampusModule(
            id = "schedule",
            name = "我的课表",
            description = "按周查看课程、教室与老师",
            url = JXGL_COURSE,
            category = ModuleCategory.STUDY,
            icon = Icons.Outlined.CalendarMonth,
            showInQuickAccess = true
        ),
        CampusModule(
            id = "score",
            name = "成绩查询",
            description = "历年成绩、学分与绩点",
            url = GRADE_URL,
            category = ModuleCategory.STUDY,
            icon = Icons.Outlined.Assessment,
            showInQuickAccess = true
        ),
        CampusModule(
            id = "exam",
            name = "考试安排",
            description = "期末考试时间、考场与座位",
            url = EXAM_URL,
            category = ModuleCategory.STUDY,
            icon = Icons.Outlined.EventNote,
            showInQuickAccess = true
        ),
        CampusModule(
            id = "jxgl",
            name = "大工教务",
            description = "教务系统移动版，课表成绩考试兜底入口",
            url = JXGL_MOBILE,
            category = ModuleCategory.STUDY,
            icon = Icons.Outlined.School,
            note = "网页"
        ),
        CampusModule(
            id = "physique",
            name = "体质测评",
            description = "体测安排、成绩与免测申请",
            url = "",
            category = ModuleCategory.STUDY,
            icon = Icons.Outlined.FitnessCenter,
            note = "体育平台",
        ),

        // ===== 生活 =====
        CampusModule(
            id = "ecard",
            name = "玉兰卡",
            description = "余额、充值与交易流水",
            url = ECARD_HOME,
            category = ModuleCategory.LIFE,
            icon = Icons.Outlined.CreditCard
        ),
        CampusModule(
            id = "smart_library",
            name = "智慧图书馆",
            description = "座位、研修间、存包柜预约",
            url = "https://smart.lib.dlut.edu.cn/",
            category = ModuleCategory.LIFE,
            icon = Icons.Outlined.MenuBook
        ),
        CampusModule(
            id = "library_borrow",
            name = "图书借阅",
            description = "借阅、委托、账目与遗失赔偿查询",
            url = LIBRARY_BORROW,
            category = ModuleCategory.LIFE,
            icon = Icons.Outlined.MenuBook,
            note = "网页"
        ),
        CampusModule(
            id = "activity_signup",
            name = "活动报名",
            description = "校内活动报名与领票",
            url = ACTIVITY_SIGNUP,
            category = ModuleCategory.LIFE,
            icon = Icons.Outlined.ConfirmationNumber,
            note = "网页"
        ),
        CampusModule(
            id = "campus_run",
            name = "校园跑",
            description = "健身长跑状态、距离与打卡倒计时",
            url = "",
            category = ModuleCategory.LIFE,
            icon = Icons.Outlined.DirectionsRun,
            note = "原生",
        ),
        CampusModule(
            id = "network",
            name = "网络自助",
            description = "校园网流量、网费与自助服务",
            url = NETWORK_SELF,
            category = ModuleCategory.LIFE,
            icon = Icons.Outlined.Wifi,
            needsLogin = false,
            note = "原生",
        ),

        // ===== 校园 =====
        CampusModule(
            id = "smart_xuegong",
            name = "智慧学工",
            description = "学工应用、荣誉称号、勤工助学与调退宿",
            url = SMART_XUEGONG,
            category = ModuleCategory.CAMPUS,
            icon = Icons.Outlined.School,
            note = "网页"
        ),

        CampusModule(
            id = "ehall",
            name = "办事大厅",
            description = "80+ 项线上办事与审批服务",
            url = EHALL,
            category = ModuleCategory.CAMPUS,
            icon = Icons.Outlined.Apps
        ),
    )

    // ==================== 首页快捷入口 ====================
    val quickAccess: List<CampusModule> =
        modules.filter {
            // Output order follows `modules`, not this set, so `quickAccess` holds schedule,
            // score, physique, ecard, smart_library, campus_run, smart_xuegong and ehall, in that
            // order. Selection goes by id alone. The `showInQuickAccess` flag is not read here, so
            // "exam" stays out even though it sets the flag.
            it.id in setOf(
                "schedule",
                "ecard",
                "score",
                "ehall",
                "physique",
                "campus_run",
                "smart_library",
                "smart_xuegong",
            )
        }

    // ==================== 查询工具 ====================

    fun byId(id: String): CampusModule? = modules.find { it.id == id }
}
