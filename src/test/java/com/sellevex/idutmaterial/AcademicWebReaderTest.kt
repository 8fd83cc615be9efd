package com.sellevex.idutmaterial

import android.webkit.WebView
import androidx.activity.ComponentActivity
import com.sellevex.idutmaterial.web.AcademicKind
import com.sellevex.idutmaterial.web.AcademicLoadResult
import com.sellevex.idutmaterial.web.AcademicWebReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * AcademicWebReader with Robolectric's WebView shadow standing in for the renderer: the test
 * finishes the page load and answers the reader's script as the page would.
 */
@RunWith(stubs.CampusTestRunner::class)
class AcademicWebReaderTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private var result: AcademicLoadResult? = null
    private var scriptKind = ""

    /** Starts a reader and returns its WebView once the target page has "finished". */
    private fun start(kind: AcademicKind, url: String): WebView {
        scriptKind = if (kind == AcademicKind.GRADE) "grade" else "exam"
        AcademicWebReader(activity, kind) { result = it }.start()
        return findWebView(activity.window.decorView)!!.also { finishAcademicPage(it, url) }
    }

    /** Waits for the next poll and answers its script with [payload] as evaluateJavascript would. */
    private fun answer(view: WebView, payload: String?) {
        idleMain(1_000)
        val shadow = shadowOf(view)
        assertTrue(shadow.lastEvaluatedJavascript.contains("var KIND = '$scriptKind'"))
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue(payload?.let { JSONObject.quote(it) } ?: "null")
    }

    @Test
    fun examApiAnswerBecomesRecords() {
        val view = start(AcademicKind.EXAM, "https://jxgl.dlut.edu.cn/student/for-std/exam-arrange")
        // A blank answer means the page is not ready: the reader keeps polling.
        answer(view, null)
        assertNull(result)
        answer(
            view,
            """{"ready":true,"semesters":["2025-2026 秋"],"selectedSemester":"","exams":[
               {"courseName":"高等数学","courseCode":"MATH101","examTime":"2026-01-08 08:00~10:00",
                "place":"综合教学楼 101","seat":"12","type":"期末","status":"正常","remark":""},
               {"courseName":"","examTime":"","place":""}]}""",
        )
        val data = (result as AcademicLoadResult.Exam).data
        assertEquals("2025-2026 秋", data.semesterName)
        val first = data.records[0]
        assertEquals(listOf("高等数学", "MATH101", "2026-01-08 08:00~10:00", "综合教学楼 101", "12", "期末", "正常"),
            listOf(first.courseName, first.courseCode, first.examTime, first.place, first.seat, first.type, first.status))
        assertNull(first.remark)
        val second = data.records[1]
        assertEquals(listOf("未知课程", "时间待定", "地点待定"), listOf(second.courseName, second.examTime, second.place))
        // The reader is done: its WebView is gone from the activity.
        assertNull(findWebView(activity.window.decorView))
    }

    @Test
    fun examTableAnswerMapsColumnsByHeader() {
        val view = start(AcademicKind.EXAM, "https://jxgl.dlut.edu.cn/student/for-std/exam-arrange")
        answer(
            view,
            """{"ready":true,"semesters":[],"selectedSemester":"","tables":[{"headers":
               ["序号","课程代码","课程名称","考试时间","考场","座位号","考试方式","备注"],
               "rows":[["1","PHY102","大学物理","2026-01-10 14:00~16:00","主楼 202","7","闭卷","带计算器"],
                       ["2","X","","","","","",""]]}]}""",
        )
        val data = (result as AcademicLoadResult.Exam).data
        assertEquals("本学期", data.semesterName)
        assertEquals(1, data.records.size)
        val record = data.records[0]
        assertEquals(listOf("大学物理", "PHY102", "2026-01-10 14:00~16:00", "主楼 202", "7", "闭卷", "带计算器"),
            listOf(record.courseName, record.courseCode, record.examTime, record.place, record.seat, record.type, record.remark))
    }

    @Test
    fun gradeAnswersGiveCoursesAndCreditWeightedGpa() {
        val view = start(AcademicKind.GRADE, "https://jxgl.dlut.edu.cn/student/for-std/grade/sheet")
        answer(
            view,
            """{"ready":true,"api":true,"courses":[
               {"semester":"2024-2025 春","name":"线性代数","code":"MATH102","credit":"2","score":"95","gpa":"4.5","type":"必修"},
               {"semester":"2024-2025 春","name":"体育","credit":"1","score":"通过"},
               {"semester":"","name":"大学英语","credit":"3","score":"75"},
               {"semester":"","name":"补考课","credit":"2","score":"50"},
               {"semester":"2024-2025 春","name":" ","credit":"4","score":"100"}]}""",
        )
        val data = (result as AcademicLoadResult.Grade).data
        assertEquals(listOf("线性代数", "体育", "大学英语", "补考课"), data.courses.map { it.name })
        assertEquals(listOf("2024-2025 春", "未分学期"), data.semesters)
        assertEquals("必修", data.courses[0].type)
        // (4.5 * 2 + 2.5 * 3 + 0.0 * 2) / 7: the pass/fail course carries no grade point.
        assertEquals(16.5 / 7, data.gpa!!, 1e-9)
        assertEquals(7.0, data.gpaCredits, 1e-9)

        // The table form: the course cell carries the code on its second line; total rows are skipped.
        result = null
        val table = start(AcademicKind.GRADE, "https://jxgl.dlut.edu.cn/student/for-std/grade/sheet")
        answer(
            table,
            """{"ready":true,"tables":[{"semester":"2023-2024 秋","headers":["课程信息","学分","成绩类型","最终成绩","绩点","课程性质"],
               "rows":[["程序设计\n课程代码：CS101","3","百分制","88","3.8","必修"],["合计","3","","","",""]]}]}""",
        )
        val course = (result as AcademicLoadResult.Grade).data.courses.single()
        assertEquals(listOf("2023-2024 秋", "程序设计", "CS101", "3", "88", "3.8", "必修"),
            listOf(course.semester, course.name, course.code, course.credit, course.score, course.gpa, course.type))
    }

    @Test
    fun needLoginAndFailuresEndTheRead() {
        // Not logged in: after the page says so three times the reader gives up with NeedLogin.
        val view = start(AcademicKind.EXAM, "https://jxgl.dlut.edu.cn/student/for-std/exam-arrange")
        repeat(2) {
            answer(view, """{"ready":false,"needLogin":true}""")
            assertNull(result)
        }
        answer(view, """{"ready":false,"needLogin":true}""")
        assertTrue(result is AcademicLoadResult.NeedLogin)

        // The grade API being unusable is an error, which GradeActivity turns into its fallback.
        result = null
        val grade = start(AcademicKind.GRADE, "https://jxgl.dlut.edu.cn/student/for-std/grade/sheet")
        answer(grade, """{"ready":true,"api":true,"apiFailed":true,"courses":[]}""")
        assertEquals(AcademicLoadResult.Error("成绩暂时没读到，请稍后重试"), result)
    }
}
