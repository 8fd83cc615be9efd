/*
 * Drives ExamScreen and GradeScreen through each of their states in a Robolectric activity,
 * checking the shown text and which buttons exist. Each test reassigns one mutableStateOf, so
 * Compose recomposes the same screen in place. Every button's callback appends a tag to clicks,
 * and a final assertion checks the whole sequence in order.
 */
package com.sellevex.idutmaterial

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sellevex.idutmaterial.data.ExamData
import com.sellevex.idutmaterial.data.ExamRecord
import com.sellevex.idutmaterial.data.GradeCourse
import com.sellevex.idutmaterial.data.GradeData
import com.sellevex.idutmaterial.ui.ExamScreen
import com.sellevex.idutmaterial.ui.ExamUiState
import com.sellevex.idutmaterial.ui.GradeScreen
import com.sellevex.idutmaterial.ui.GradeUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/** Every state of ExamScreen and GradeScreen, and which callback each of their buttons reaches. */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AcademicScreensTest {
    /**
     * An empty rule: show sets the content on its own activity, and the rule only finds and clicks
     * nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Log of callback tags. JUnit makes a new test instance for each test, so each test starts
     * with an empty log.
     */
    private val clicks = mutableListOf<String>()

    /**
     * Mounts the screen with four callbacks that record "back", "refresh", "web" and "login", in
     * that parameter order.
     */
    private fun show(content: @Composable (onBack: () -> Unit, onRefresh: () -> Unit, onOpenWeb: () -> Unit, onLogin: () -> Unit) -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            content({ clicks += "back" }, { clicks += "refresh" }, { clicks += "web" }, { clicks += "login" })
        }
    }

    @Test
    fun examScreenStates() {
        // Delegated state: each assignment below recomposes ExamScreen with the new state.
        var state by mutableStateOf<ExamUiState>(ExamUiState.Loading)
        show { back, refresh, web, login -> ExamScreen(state, back, refresh, web, login) }
        compose.onNodeWithText("正在从教务系统读取考试安排…").assertIsDisplayed()

        // With needLogin true, the failure offers login and no retry button.
        state = ExamUiState.Failure("需要重新登录", "登录状态已失效，请重新登录", needLogin = true)
        compose.onNodeWithText("登录状态已失效，请重新登录").assertIsDisplayed()
        compose.onNodeWithText("去登录").performClick()
        compose.onNodeWithText("重试").assertDoesNotExist()

        // With needLogin false, the failure offers retry and the web version instead of login.
        // Clicking them logs "refresh", then "web".
        state = ExamUiState.Failure("考试安排读取失败", "页面读取超时，请重试或打开网页版", needLogin = false)
        compose.onNodeWithText("重试").performClick()
        compose.onNodeWithText("打开网页版").performClick()
        compose.onNodeWithText("去登录").assertDoesNotExist()

        state = ExamUiState.Content(
            ExamData("2025-2026 秋", listOf(ExamRecord("高等数学", null, "2026-01-08 08:00~10:00", "综合教学楼 101", "12", "期末", null, null))),
        )
        compose.onNodeWithText("2025-2026 秋").assertIsDisplayed()
        compose.onNodeWithText("高等数学").assertIsDisplayed()
        compose.onNodeWithText("2026-01-08 08:00~10:00").assertIsDisplayed()
        // Place and seat are joined as "place · 座位 seat".
        compose.onNodeWithText("综合教学楼 101 · 座位 12").assertIsDisplayed()
        // The content state has its own web button and a refresh icon and a back icon, which add
        // "web", "refresh" and "back" to the log.
        compose.onNodeWithText("网页").performClick()
        compose.onNodeWithContentDescription("刷新").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        // The log holds login from the first failure, refresh and web from the second, then web,
        // refresh and back from the content.
        assertEquals(listOf("login", "refresh", "web", "web", "refresh", "back"), clicks)
    }

    @Test
    fun gradeScreenStates() {
        var state by mutableStateOf<GradeUiState>(GradeUiState.Loading)
        show { back, refresh, web, login -> GradeScreen(state, back, refresh, web, login) }
        compose.onNodeWithText("正在从教务系统读取成绩…").assertIsDisplayed()

        // Unlike the exam screen, a grade failure that needs login also has an "打开网页版" button,
        // which the next click relies on.
        state = GradeUiState.Failure("需要重新登录", "登录状态已失效，请重新登录", needLogin = true)
        compose.onNodeWithText("去登录").performClick()
        compose.onNodeWithText("打开网页版").performClick()

        state = GradeUiState.Failure("成绩暂时没读到", "原版成绩入口暂时没有打开，请稍后重试。", needLogin = false)
        compose.onNodeWithText("原版成绩入口暂时没有打开，请稍后重试。").assertIsDisplayed()
        compose.onNodeWithText("重试").performClick()
        compose.onNodeWithText("去登录").assertDoesNotExist()

        // An empty course list gives a placeholder text and still offers the web version.
        state = GradeUiState.Content(GradeData(emptyList()))
        compose.onNodeWithText("暂无成绩记录").assertIsDisplayed()
        compose.onNodeWithText("打开网页版").performClick()

        state = GradeUiState.Content(
            GradeData(
                listOf(
                    GradeCourse("2024-2025 春", "线性代数", "MATH102", "2", "95", "4.5", "必修"),
                    GradeCourse("2024-2025 春", "大学英语", null, "3", "75", null, null),
                ),
            ),
        )
        // (4.5 * 2 + 2.5 * 3) / 5
        compose.onNodeWithText("3.30").assertIsDisplayed()
        // Both courses share one semester, so the group heading and its count "2 门" each appear
        // once.
        compose.onNodeWithText("2024-2025 春").assertIsDisplayed()
        compose.onNodeWithText("2 门").assertIsDisplayed()
        compose.onNodeWithText("线性代数").assertIsDisplayed()
        // For a course with a code and a type, the detail line joins code, type and credits with "
        // · ".
        compose.onNodeWithText("MATH102 · 必修 · 2 学分").assertIsDisplayed()
        compose.onNodeWithText("教务系统").performClick()
        // The log holds login and web from the login failure, refresh from the retry failure, web
        // from the empty content, and web from the "教务系统" button.
        assertEquals(listOf("login", "web", "refresh", "web", "web"), clicks)
    }
}
