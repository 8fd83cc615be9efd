/*
 * Opens ScheduleActivity after AcademicSystem.startTerm and loginAs, and checks which courses each
 * week shows, week paging, the web timetable link and a course's detail. shows is a probe that
 * does not fail, so a list of expected booleans can be compared in one assertion. The second test
 * stores a session the academic system rejects and checks that the activity offers a login.
 */
package com.sellevex.idutmaterial

import android.app.AlarmManager
import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AuthManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AcademicSystem

/** Job 11: the timetable by week, a course's details, and a login offer when the session is gone. */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h2400dp")
class ScheduleActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Returns false on no match instead of failing, unlike assertExists.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun showsTheCurrentWeekPagesThroughWeeksAndOpensACourse() {
        // Week 2 this week: 大学物理 meets only in odd weeks, 程序设计基础 only in even ones.
        AcademicSystem.startTerm(1)
        loginAs(app, "20230001")
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        waitFor("第 2 周（本周）")
        // The booleans follow the order of the names mapped, so 大学物理 must be absent in this week.
        assertEquals(listOf(true, true, false), listOf("高等数学A", "程序设计基础", "大学物理").map(::shows))
        // The loaded timetable arms its course reminders (ReminderTest follows them further).
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .any { shadowOf(it.operation).savedIntent.action == "com.sellevex.idutmaterial.action.REMIND" })

        compose.onNodeWithContentDescription("下一周").performClick()
        waitFor("第 3 周")
        assertEquals(listOf(true, false), listOf("大学物理", "程序设计基础").map(::shows))

        // Two clicks back from week 3 land on week 1.
        compose.onNodeWithContentDescription("上一周").performClick()
        compose.onNodeWithContentDescription("上一周").performClick()
        waitFor("第 1 周")
        // Week 1 is the lower bound, so the previous-week button is disabled there.
        compose.onNodeWithContentDescription("上一周").assertIsNotEnabled()

        // The web timetable opens the academic system's page over https, as the session goes along.
        compose.onNodeWithContentDescription("网页版课表").performClick()
        // The start comes with the academic system's address in extra_url.
        val web = shadowOf(activity).nextStartedActivity
        assertEquals("https://jxgl.dlut.edu.cn/student/for-std/course-table", web.getStringExtra("extra_url"))

        compose.onNodeWithText("大学物理").performClick()
        waitFor("教师：李华")
        compose.onNodeWithText("地点：研教楼205").assertExists()
        compose.onNodeWithText("周次：1-15周(单)").assertExists()
    }

    @Test fun aSessionTheAcademicSystemDoesNotKnowOffersLogin() {
        // A made-up session key the academic system does not know, so the timetable load is
        // refused.
        AuthManager.saveWhistleSession(app, "sk-expired", "测试", "20230001", null)
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        waitFor("需要重新登录")
        compose.onNodeWithText("去登录").performClick()
        // The login offer starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
