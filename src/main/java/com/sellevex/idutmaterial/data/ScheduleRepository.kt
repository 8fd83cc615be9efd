package com.sellevex.idutmaterial.data

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 课表：读取教务系统（jxgl）的个人课表。会话 cookie 由 AuthManager.injectSession 写入 CookieManager，
 * 这里只读取，不登录。
 */
object ScheduleRepository {
    private const val BASE = "https://jxgl.dlut.edu.cn/student"
    private const val TABLE_URL = "$BASE/for-std/course-table"
    private const val DATUM_URL = "$BASE/ws/schedule-table/datum"

    data class TimeSlot(val indexNo: Int, val start: String, val end: String)

    data class Course(
        val name: String,
        val weekday: Int,
        val startUnit: Int,
        val endUnit: Int,
        val room: String?,
        val teachers: String?,
        val weeks: Set<Int>,
        val weeksAll: Boolean = false,
    )

    data class Schedule(
        val courses: List<Course>,
        val currentWeek: Int?,
        val timeSlots: List<TimeSlot>,
        val weekCount: Int,
    )

    sealed class Result {
        data class Ok(val schedule: Schedule) : Result()
        data class NeedLogin(val message: String) : Result()
        data class Error(val message: String) : Result()
    }

    fun load(): Result {
        val page = request(TABLE_URL, null) ?: return Result.Error("无法连接教务系统")
        if (page.needLogin) return Result.NeedLogin("教务系统会话已失效，请重新登录")
        if (page.code !in 200..299) return Result.Error("教务系统返回 HTTP ${page.code}")
        // The ids are written into the page's script, one per line.
        val lines = page.body.lines()
        val studentId = pageValue(lines, "studentId")
        val semesterId = pageValue(lines, "semesterId")
        if (studentId == null || semesterId == null) return Result.Error("课表页面里没有找到学生或学期信息")
        val currentWeek = pageValue(lines, "currentWeek")?.takeIf { it > 0 }
        val form = "studentId=$studentId&semesterId=$semesterId"
        val datum = request(DATUM_URL, form) ?: return Result.Error("无法连接教务系统")
        if (datum.needLogin) return Result.NeedLogin("教务系统会话已失效，请重新登录")
        if (datum.code !in 200..299) return Result.Error("教务系统返回 HTTP ${datum.code}")
        val result = runCatching { JSONObject(datum.body).getJSONObject("result") }.getOrNull()
            ?: return Result.Error("课表数据无法解析")
        return Result.Ok(parse(result, currentWeek))
    }

    /** True when the academic system still accepts the injected session. */
    fun touchSession(): Boolean {
        val page = request(TABLE_URL, null) ?: return false
        return !page.needLogin && page.code in 200..299
    }

    private fun pageValue(lines: List<String>, key: String): Int? =
        lines.firstOrNull(LineKeywordFilter(listOf(key)))
            ?.substringAfter(key)
            ?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }

    private fun parse(result: JSONObject, currentWeek: Int?): Schedule {
        val units = result.optJSONArray("courseUnitList")
        val slots = mutableListOf<TimeSlot>()
        // Unit clocks come as numbers such as 800 and 1345.
        val unitByStart = mutableMapOf<Int, Int>()
        val unitByEnd = mutableMapOf<Int, Int>()
        if (units != null) for (i in 0 until units.length()) {
            val unit = units.optJSONObject(i) ?: continue
            val index = unit.optInt("indexNo")
            val start = unit.optInt("startTime")
            val end = unit.optInt("endTime")
            unitByStart[start] = index
            unitByEnd[end] = index
            slots += TimeSlot(index, clock(start), clock(end))
        }
        val names = mutableMapOf<String, String>()
        val lessons = result.optJSONArray("lessonList")
        if (lessons != null) for (i in 0 until lessons.length()) {
            val lesson = lessons.optJSONObject(i) ?: continue
            names[lesson.optString("id")] = lesson.optString("courseName")
        }
        // One row per lesson meeting and week; rows of the same lesson, day, time and room form
        // one course across its weeks.
        val groups = linkedMapOf<Group, Group>()
        val rows = result.optJSONArray("scheduleList")
        if (rows != null) for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val key = Group(
                row.optString("lessonId"),
                row.optInt("weekday"),
                row.optInt("startTime"),
                row.optInt("endTime"),
                row.optString("room"),
            )
            val group = groups.getOrPut(key) { key.copy(weekTeachers = mutableMapOf()) }
            group.weekTeachers[row.optInt("weekIndex")] = row.optString("personName")
        }
        val courses = groups.values.mapNotNull { group ->
            val startUnit = unitByStart[group.startTime] ?: return@mapNotNull null
            val endUnit = unitByEnd[group.endTime] ?: startUnit
            Course(
                name = names[group.lessonId] ?: group.lessonId,
                weekday = group.weekday,
                startUnit = startUnit,
                endUnit = endUnit,
                room = group.room.takeIf { it.isNotBlank() },
                teachers = group.weekTeachers.values.filter { it.isNotBlank() }.distinct().joinToString("、")
                    .takeIf { it.isNotBlank() },
                weeks = group.weekTeachers.keys.toSortedSet(),
            )
        }.sortedWith(compareBy(CourseWeekdaySelector, CourseStartUnitSelector, CourseNameSelector))
        val lastWeek = maxOf(
            result.optInt("weekCount", 0),
            courses.flatMap { it.weeks }.maxOrNull() ?: 0,
            currentWeek ?: 0,
        )
        return Schedule(courses, currentWeek, slots, lastWeek.coerceAtLeast(1))
    }

    private fun clock(value: Int): String = "%02d:%02d".format(value / 100, value % 100)

    /** Describes a course's weeks, e.g. 1-16周, 1-15周(单), 2-16周(双) or 1,4,7周. */
    fun weeksText(weeks: Set<Int>): String {
        if (weeks.isEmpty()) return "全部周"
        val first = weeks.min()
        val last = weeks.max()
        return when {
            weeks.size == last - first + 1 -> if (first == last) "${first}周" else "$first-${last}周"
            weeks.size > 1 && weeks.size == (last - first) / 2 + 1 && weeks.all(OddWeekFilter) -> "$first-${last}周(单)"
            weeks.size > 1 && weeks.size == (last - first) / 2 + 1 && weeks.all(EvenWeekFilter) -> "$first-${last}周(双)"
            else -> weeks.sorted().joinToString(",") + "周"
        }
    }

    private class Page(val code: Int, val body: String, val needLogin: Boolean)

    /** GET, or a form POST when form is set; null when the server can't be reached. */
    private fun request(url: String, form: String?): Page? {
        val connection = runCatching { URL(url).openConnection() as HttpURLConnection }.getOrNull() ?: return null
        return try {
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            // A redirect here means the academic system sends us to the CAS login page.
            connection.instanceFollowRedirects = false
            CookieManager.getInstance().getCookie(url)
                ?.takeIf { it.isNotBlank() }
                ?.let { connection.setRequestProperty("Cookie", it) }
            if (form != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(form.toByteArray()) }
            }
            val code = connection.responseCode
            val location = connection.getHeaderField("Location").orEmpty()
            val needLogin = code == 401 || code == 403 || (code in 300..399 && location.contains("login"))
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            Page(code, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty(), needLogin)
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * Each instance gets its own weekTeachers map, and mutating it changes equals and hashCode.
 */
private data class Group(
    val lessonId: String,
    val weekday: Int,
    val startTime: Int,
    val endTime: Int,
    val room: String,
    val weekTeachers: MutableMap<Int, String> = mutableMapOf(),
)

private object OddWeekFilter : (Int) -> Boolean {
    /**
     * Negative odd weeks fail here, since -3 % 2 is -1.
     */
    override fun invoke(week: Int): Boolean = week % 2 == 1
}

private object EvenWeekFilter : (Int) -> Boolean {
    /**
     * Zero and negative even weeks pass, while -1 passes neither filter.
     */
    override fun invoke(week: Int): Boolean = week % 2 == 0
}

/**
 * True when any key occurs in the line, ignoring case; an empty key list matches nothing.
 */
private class LineKeywordFilter(private val keys: List<String>) : (String) -> Boolean {
    override fun invoke(line: String): Boolean = keys.any { line.contains(it, ignoreCase = true) }
}

/**
 * Yields the course name as a Comparable sort key.
 */
private object CourseNameSelector : (ScheduleRepository.Course) -> Comparable<*> {

    override fun invoke(course: ScheduleRepository.Course): Comparable<*> = course.name
}

/**
 * Yields the course's startUnit as a Comparable sort key.
 */
private object CourseStartUnitSelector : (ScheduleRepository.Course) -> Comparable<*> {

    override fun invoke(course: ScheduleRepository.Course): Comparable<*> = course.startUnit
}

/**
 * Typed as a Comparable selector so it can serve as a sort key.
 */
private object CourseWeekdaySelector : (ScheduleRepository.Course) -> Comparable<*> {

    override fun invoke(course: ScheduleRepository.Course): Comparable<*> = course.weekday
}
