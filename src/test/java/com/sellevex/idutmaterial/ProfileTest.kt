/*
 * Drives the 我的 tab of MainActivity. Logged out, the tab shows a prompt whose button starts
 * LoginActivity. A login made while the activity is running updates the tab without a relaunch,
 * and logging out returns it to the prompt and clears AuthManager's session.
 */
package com.sellevex.idutmaterial

import android.content.Context
import org.junit.Before
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.WhistleAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.CampusTestRunner

@RunWith(CampusTestRunner::class)
class ProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun onCampusWifi() = joinCampusWifi()

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun profileShowsWhoIsLoggedInAndLogsOut() {
        // Built with no session, so the tab starts logged out.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rule.onNodeWithText("我的").performClick()
        waitFor("未登录")
        rule.onNodeWithText("去登录").performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Logs in directly while the activity runs, so the waits below show the tab reacting to
        // the change.
        runBlocking { WhistleAuth.login(context, "20230005", "Pass-2023-5", "") }
        waitFor("陈静")
        rule.onNodeWithText("学号 20230005").assertExists()
        rule.onNodeWithText("退出登录").performClick()
        waitFor("未登录")
        // Logging out clears the stored session as well as the screen.
        assertFalse(AuthManager.isLoggedIn(context))
    }

    @Test
    fun settingsRowOpensSettingsActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("设置").performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
