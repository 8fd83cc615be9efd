package com.sellevex.idutmaterial

import android.app.AlarmManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AppSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.time.LocalDate

/**
 * ExamActivity as Android starts it: its AcademicWebReader's WebView is answered through
 * Robolectric's shadow as the exam page's script would answer; the screen and the exam reminders
 * take the result.
 */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExamActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<ExamActivity>()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    private fun answer(vararg payloads: String) {
        compose.waitUntil(10_000) { findWebView(compose.activity.window.decorView) != null }
        val view = findWebView(compose.activity.window.decorView)!!
        idle(300)
        val url = "http://jxgl.dlut.edu.cn/student/for-std/exam-arrange"
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        shadowOf(view).webViewClient.onPageFinished(view, url)
        for (payload in payloads) {
            idle(1_000)
            shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(payload))
        }
    }

    /** Runs the main looper, half a second of its clock a step, until [text] shows. */
    private fun waitForText(text: String) {
        val end = System.currentTimeMillis() + 30_000
        while (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "no $text" }
            idle(500)
            Thread.sleep(20)
        }
    }

    @Test
    fun tableAnswerShowsRecordsAndArmsReminder() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        AppSettings.setExamReminderEnabled(context, true)
        compose.onNodeWithText("正在从教务系统读取考试安排…").assertIsDisplayed()
        val day = LocalDate.now().plusDays(2)
        answer(
            """{"ready":true,"semesters":["2025-2026 秋"],"selectedSemester":"2025-2026 秋","tables":[{"headers":
               ["课程名称","考试时间","考试地点","座位号","考试类型"],
               "rows":[["大学物理","$day 14:00~16:00","主楼 202","7","期末"]]}]}""",
        )
        compose.onNodeWithText("大学物理").assertIsDisplayed()
        compose.onNodeWithText("$day 14:00~16:00").assertIsDisplayed()
        compose.onNodeWithText("主楼 202 · 座位 7").assertIsDisplayed()
        // ReminderScheduler.updateExam took the records: an alarm is set before the exam starts.
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val examStart = day.atTime(14, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertTrue(alarms.any { it.triggerAtTime in (examStart - 3_600_000)..examStart })
    }

    @Test
    fun lostLoginShowsLoginButton() {
        answer(*Array(3) { """{"ready":false,"needLogin":true}""" })
        waitForText("去登录")
        compose.onNodeWithText("登录状态已失效，请重新登录").assertIsDisplayed()
        compose.onNodeWithText("去登录").performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component?.className)
        compose.onNodeWithText("打开网页版").assertIsDisplayed()
    }
}
