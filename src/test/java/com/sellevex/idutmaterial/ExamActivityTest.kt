/*
 * Launches ExamActivity through createAndroidComposeRule and answers its page reader with JSON
 * payloads through answerAcademicPage, the helper GradeActivityTest also uses. The table test
 * checks the rows on screen and the reminder alarm that follows. The lost-login tests check the
 * login prompt and the button that opens LoginActivity.
 */
package com.sellevex.idutmaterial

import android.app.AlarmManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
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

    /**
     * Binds the exam page's URL, so each test passes only the payload JSON.
     */
    private fun answer(vararg payloads: String) = compose.answerAcademicPage("https://jxgl.dlut.edu.cn/student/for-std/exam-arrange", *payloads)

    @Test
    fun tableAnswerShowsRecordsAndArmsReminder() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Reminders are enabled before the answer arrives, so the records that follow can arm an
        // alarm.
        AppSettings.setExamReminderEnabled(context, true)
        compose.onNodeWithText("正在从教务系统读取考试安排…").assertIsDisplayed()
        // The exam is placed two days ahead, so it lies in the future on any run date and a
        // reminder is due.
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
        // For an exam at 14:00 local time, the accepted trigger window runs from 13:00 to 14:00
        // inclusive, in epoch milliseconds.
        val examStart = day.atTime(14, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertTrue(alarms.any { it.triggerAtTime in (examStart - 3_600_000)..examStart })
    }

    @Test
    fun lostLoginShowsLoginButton() {
        // The same needLogin answer is given three times, so every read attempt sees the login
        // form.
        answer(*Array(3) { """{"ready":false,"needLogin":true}""" })
        compose.waitForTextOnLooper("去登录")
        compose.onNodeWithText("登录状态已失效，请重新登录").assertIsDisplayed()
        compose.onNodeWithText("去登录").performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component?.className)
        compose.onNodeWithText("打开网页版").assertIsDisplayed()
    }

    @Test
    fun loginStillAskedAfterTheRenewedSessionShowsLoginButton() {
        compose.askForLoginBeforeAndAfterRenewal("https://jxgl.dlut.edu.cn/student/for-std/exam-arrange")
        compose.onNodeWithText("登录状态已失效，请重新登录").assertIsDisplayed()
    }
}
