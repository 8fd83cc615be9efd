/*
 * Drives ServicesScreen inside a Robolectric ComponentActivity with one official service saved
 * beforehand. Each callback the screen receives appends a tagged string to calls. The final list
 * therefore records which actions fired and in what order: opening a built-in module, opening the
 * saved service after a search, removing it, then the all-apps action.
 */
package com.sellevex.idutmaterial

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sellevex.idutmaterial.data.OfficialAppEntry
import com.sellevex.idutmaterial.data.OfficialServiceStore
import com.sellevex.idutmaterial.ui.ServicesScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** 服务: modules by category with the saved official services, search, open, remove, all services. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServicesScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun listsByCategoryOpensSearchesAndRemovesOfficial() {
        val context = RuntimeEnvironment.getApplication()
        // The search term matches the name "迎新系统", while the test taps the description "新生报到" to
        // open the service, so the screen is expected to show descriptions.
        val entry = OfficialAppEntry("3104", "迎新系统", "web", "https://yx.dlut.edu.cn/", null, null, null, "新生报到")
        OfficialServiceStore.add(context, entry)
        val calls = mutableListOf<String>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // After the leading int come the open, remove and all-apps callbacks, in that order;
            // each tags its entry in calls.
            ServicesScreen(0, { calls += "open:" + it.id }, { calls += "remove:" + it.id }, { calls += "all" })
        }
        compose.onNodeWithText("学习").assertIsDisplayed()
        compose.onNodeWithText("我的课表").performClick()

        // A query hides categories that have no match, so "学习" disappears while the saved
        // service's "校园" category stays.
        compose.onNode(hasSetTextAction()).performTextInput("迎新")
        compose.onNodeWithText("学习").assertDoesNotExist()
        compose.onNodeWithText("校园").assertIsDisplayed()
        compose.onNodeWithText("新生报到").performClick()
        compose.onNodeWithContentDescription("移除").performClick()
        compose.onNodeWithText("全部应用").performClick()
        // The expected strings use the id that OfficialServiceStore derives from the entry, not
        // the raw appId.
        val id = OfficialServiceStore.idFor(entry)
        assertEquals(listOf("open:schedule", "open:$id", "remove:$id", "all"), calls)
    }
}
