/*
 * Stand-in for the academic system (jxgl.dlut.edu.cn), served by CampusServer: the student's course
 * table page (which carries the student, semester and current week in its script) and the schedule
 * data behind it, computed from campus-data.json's "semester" and "courses" for the account whose
 * session cookie the request carries. Without a known session it redirects to the CAS login page,
 * as the real system does.
 */
package stubs

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

object AcademicSystem {
    private const val CAS_LOGIN = "https://sso.dlut.edu.cn/cas/login?service=http%3A%2F%2Fjxgl.dlut.edu.cn%2Fstudent%2Fucas-sso%2Flogin"

    fun handle(req: Request) {
        val account = accountOf(req)
        if (account == null) {
            req.reply(302, "", headers = mapOf("Location" to CAS_LOGIN))
            return
        }
        val semester = CampusServer.data.getJSONObject("semester")
        when (req.path) {
            "/student/for-std/course-table" -> req.reply(200, coursePage(account, semester), "text/html; charset=utf-8")
            "/student/ws/schedule-table/datum" -> {
                // Only the session's own student and the current semester are served.
                if (req.params["studentId"] != account || req.params["semesterId"] != semester.optString("id")) {
                    req.reply(403, "forbidden")
                } else {
                    req.json(JSONObject().put("result", datum(account, semester)))
                }
            }
            else -> req.reply(404, "not served: ${req.url}")
        }
    }

    /** The student number whose session the whistlekey cookie holds, or null when it is unknown. */
    fun accountOf(req: Request): String? {
        val key = req.cookies["whistlekey"] ?: return null
        // A session the campus app service handed out at login is good here too, as on the real campus.
        WhistleService.accountFor(req)?.let { return it.optString("student_number") }
        val accounts = CampusServer.data.optJSONArray("accounts") ?: return null
        for (i in 0 until accounts.length()) {
            val a = accounts.optJSONObject(i) ?: continue
            if (a.optString("skey") == key && key.isNotEmpty()) return a.optString("studentNumber")
        }
        return null
    }

    /** Lets a test start the term [weeksAgo] weeks before this week's Monday. */
    fun startTerm(weeksAgo: Long) {
        CampusServer.data.getJSONObject("semester")
            .put("start", LocalDate.now().with(java.time.DayOfWeek.MONDAY).minusWeeks(weeksAgo).toString())
    }

    /** Lets a test give [student] a session known under [skey]. */
    fun addSession(student: String, skey: String) {
        CampusServer.data.getJSONArray("accounts").put(JSONObject().put("studentNumber", student).put("skey", skey))
    }

    /** Week 1 starts on the semester's start date; before it there is no current week (0). */
    fun currentWeek(semester: JSONObject): Int {
        val days = ChronoUnit.DAYS.between(LocalDate.parse(semester.getString("start")), LocalDate.now())
        return if (days < 0) 0 else (days / 7 + 1).toInt()
    }

    private fun coursePage(account: String, semester: JSONObject): String = """
        <html><head><title>我的课表</title></head><body><div id="app"></div>
        <script>
        var studentId = $account;
        var semesterId = ${semester.optString("id")};
        var currentWeek = ${currentWeek(semester)};
        </script></body></html>
    """.trimIndent()

    private fun datum(account: String, semester: JSONObject): JSONObject {
        val units = semester.getJSONArray("units")
        fun unit(index: Int): JSONObject = (0 until units.length()).map { units.getJSONObject(it) }.first { it.getInt("indexNo") == index }
        val lessons = JSONArray()
        val rows = JSONArray()
        val courses = CampusServer.data.getJSONArray("courses")
        for (i in 0 until courses.length()) {
            val c = courses.getJSONObject(i)
            if (c.getString("account") != account) continue
            lessons.put(JSONObject().put("id", c.getString("lessonId")).put("courseName", c.getString("name")))
            // One row per week the course meets, as the real schedule list has.
            for (week in weeks(c.getString("weeks"))) {
                rows.put(JSONObject()
                    .put("lessonId", c.getString("lessonId"))
                    .put("weekIndex", week)
                    .put("weekday", c.getInt("weekday"))
                    .put("startTime", unit(c.getInt("startUnit")).getInt("startTime"))
                    .put("endTime", unit(c.getInt("endUnit")).getInt("endTime"))
                    .put("room", c.optString("room"))
                    .put("personName", c.optString("teacher")))
            }
        }
        return JSONObject()
            .put("lessonList", lessons)
            .put("scheduleList", rows)
            .put("courseUnitList", units)
            .put("weekCount", semester.getInt("weekCount"))
    }

    /** "1-16", "1-15单", "2-16双" or "3,5,9". */
    private fun weeks(text: String): List<Int> = text.split(',').flatMap { part ->
        val odd = part.endsWith("单")
        val even = part.endsWith("双")
        val range = part.trimEnd('单', '双').split('-').map { it.trim().toInt() }
        (range.first()..range.last()).filter { !odd && !even || (it % 2 == 1) == odd }
    }
}
