/*
 * Launches GradeActivity through createAndroidComposeRule and answers its page reader with JSON
 * payloads through answerAcademicPage. The screen is then checked for the GPA, the summary line
 * and each course row. The lost-login tests check the prompt and the button that opens
 * LoginActivity. The fallback test logs in first, sends a failed read, and expects the activity to
 * finish after starting the grade app in WebActivity.
 */
package com.sellevex.idutmaterial

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sellevex.idutmaterial.data.WhistleAuth
import com.sellevex.idutmaterial.web.WebActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * GradeActivity as Android starts it: its AcademicWebReader's WebView is answered through
 * Robolectric's shadow as the grade page's script would answer, and the screen shows the outcome.
 */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GradeActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<GradeActivity>()

    private fun answer(vararg payloads: String) = compose.answerAcademicPage("https://jxgl.dlut.edu.cn/student/for-std/grade/sheet", *payloads)

    @Test
    fun apiAnswerShowsSemestersCoursesAndGpa() {
        compose.onNodeWithText("正在从教务系统读取成绩…").assertIsDisplayed()
        // The payload holds three courses over two semesters. Only the first course has a code, a
        // type and a GPA, and the third is scored as a pass.
        answer(
            """{"ready":true,"api":true,"courses":[
               {"semester":"2024-2025 春","name":"线性代数","code":"MATH102","credit":"2","score":"95","gpa":"4.5","type":"必修"},
               {"semester":"2024-2025 秋","name":"大学英语","credit":"3","score":"75"},
               {"semester":"2024-2025 秋","name":"体育","credit":"1","score":"通过"}]}""",
        )
        // (4.5 * 2 + 2.5 * 3) / 5; the pass/fail course counts no credit.
        compose.onNodeWithText("3.30").assertIsDisplayed()
        // 5.0 credits is 2 + 3; the pass course's single credit is left out of the total.
        compose.onNodeWithText("2 个学期 · 3 门课程 · 计入 5.0 学分").assertIsDisplayed()
        compose.onNodeWithText("2024-2025 秋").assertIsDisplayed()
        // The course code, type and credit are joined with " · " into one line.
        compose.onNodeWithText("MATH102 · 必修 · 2 学分").assertIsDisplayed()
        compose.onNodeWithText("通过").assertIsDisplayed()
    }

    @Test
    fun lostLoginShowsLoginButton() {
        // No session: the page keeps showing the login form, the forced refresh cannot renew it.
        answer(*Array(3) { """{"ready":false,"needLogin":true}""" })
        compose.waitForTextOnLooper("去登录")
        compose.onNodeWithText("登录状态已失效，请重新登录").assertIsDisplayed()
        compose.onNodeWithText("去登录").performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component?.className)
    }

    @Test
    fun loginStillAskedAfterTheRenewedSessionShowsLoginButton() {
        compose.askForLoginBeforeAndAfterRenewal("https://jxgl.dlut.edu.cn/student/for-std/grade/sheet")
        compose.onNodeWithText("登录状态已失效，请重新登录").assertIsDisplayed()
    }

    @Test
    fun failedReadFallsBackToOfficialGradePage() {
        // Logged in through the campus app service, SchoolAppRepository finds the 成绩查询 app.
        val result = runBlocking { WhistleAuth.login(compose.activity, "20230002", "lingshui88", "") }
        assertTrue(result.toString(), result is WhistleAuth.LoginResult.Success)
        // apiFailed with an empty course list is the answer that leads to the fallback.
        answer("""{"ready":true,"api":true,"apiFailed":true,"courses":[]}""")
        // The loop idles the main looper 100 ms at a time and sleeps briefly so background work
        // can run, and it fails after 10 s of wall-clock time if the activity has not finished.
        val end = System.currentTimeMillis() + 10_000
        while (!compose.activity.isFinishing) {
            check(System.currentTimeMillis() < end)
            idleMain(100)
            Thread.sleep(20)
        }
        // The fallback opens WebActivity with the grade page's URL and "成绩查询" as its title.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component?.className)
        assertEquals("https://jxgl.dlut.edu.cn/student/for-std/grade/sheet", started.getStringExtra("extra_url"))
        assertEquals("成绩查询", started.getStringExtra("extra_title"))
    }
}
