/*
 * Renders HomeScreen logged out inside a bare ComponentActivity. Its two callbacks append to
 * calls, so clicks can be checked as a list of strings. The editor's remove, move-down, add and
 * reset actions are each checked against what HomeShortcutStore has saved. The activity is then
 * destroyed and rebuilt, which shows that the next screen reads the saved order.
 */
package com.sellevex.idutmaterial

import org.junit.Before
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sellevex.idutmaterial.data.HomeShortcutStore
import com.sellevex.idutmaterial.ui.HomeScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 首页 logged out: its cards, the login prompt, the shortcuts and the shortcut editor's add, remove, move and reset. */
@RunWith(stubs.CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h2400dp")
class HomeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Records every callback in click order: "open:" plus the module id for a shortcut, or "login"
     * for the login prompt.
     */
    private val calls = mutableListOf<String>()

    /**
     * Runs before each test, so the home page asks the portal for its network card.
     */
    @Before fun onCampusWifi() = joinCampusWifi()

    private fun show() = Robolectric.buildActivity(ComponentActivity::class.java).setup().also {
        it.get().setContent { HomeScreen(false, 0, { calls += "open:" + it.id }, { calls += "login" }) }
    }

    @Test
    fun shortcutsOpenAndTheEditorChangesAndKeepsThem() {
        val first = show()
        compose.onNodeWithText("课表未连接").assertIsDisplayed()
        compose.onNodeWithText("登录后查看").assertIsDisplayed()
        compose.onNodeWithText("校园网流量").assertIsDisplayed()
        compose.onNodeWithText("去登录").performClick()
        compose.onNodeWithText("成绩查询").performClick()
        assertEquals(listOf("login", "open:score"), calls)

        compose.onNodeWithText("编辑").performClick()
        compose.onAllNodesWithContentDescription("从首页移除")[0].performClick()
        val defaults = HomeShortcutStore.defaultIds()
        assertEquals(defaults - "schedule", HomeShortcutStore.load(context))
        // The first "下移" moves the first remaining shortcut down one place. After schedule was
        // removed the list was score, physique, and so on; after the move it starts physique,
        // score, which shows the defaults begin schedule, score, physique.
        compose.onAllNodesWithContentDescription("下移")[0].performClick()
        assertEquals(listOf("physique", "score") + defaults.drop(3), HomeShortcutStore.load(context))
        // The first module not on the home page is the removed timetable; adding puts it last.
        compose.onAllNodesWithText("添加")[0].performClick()
        assertEquals(listOf("physique", "score") + defaults.drop(3) + "schedule", HomeShortcutStore.load(context))
        // Resetting restores the default list and saves it.
        compose.onNodeWithText("恢复默认顺序").performClick()
        assertEquals(defaults, HomeShortcutStore.load(context))

        // A choice made in the editor is what the next start shows.
        compose.onAllNodesWithContentDescription("从首页移除")[3].performClick()
        compose.onNodeWithText("完成").performClick()
        // Destroying the first activity and building a second one makes the screen read the saved
        // list instead of keeping state in memory.
        first.pause().stop().destroy()
        show()
        compose.onNodeWithText("智慧图书馆").assertIsDisplayed()
        compose.onNodeWithText("玉兰卡").assertDoesNotExist()
    }
}
