/*
 * Drives LoginActivity through createAndroidComposeRule and finds fields by their label text.
 * Outcomes are checked in AuthManager, LoginBus, the activity's result code and CampusServer's
 * request log. The tests cover a right password that stores the whole session, a wrong password,
 * the captcha requested after a failure, empty fields refused before any request, and the single
 * sign-on button that opens WebActivity.
 */
package com.sellevex.idutmaterial

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.LoginBus
import com.sellevex.idutmaterial.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.CampusServer
import stubs.CampusTestRunner
import stubs.WhistleService

@RunWith(CampusTestRunner::class)
class LoginTest {
    @get:Rule
    val rule = createAndroidComposeRule<LoginActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Fields are found by their label text, and performTextInput appends to what a field already
     * holds.
     */
    private fun enter(student: String, password: String) {
        rule.onNodeWithText("学号").performTextInput(student)
        rule.onNodeWithText("密码").performTextInput(password)
        rule.onNodeWithText("登录").performClick()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A successful login finishes the activity, so waiting for isFinishing waits for the whole
     * login.
     */
    private fun waitForFinish() = rule.waitUntil(15_000) { rule.activity.isFinishing }

    @Test
    fun rightPasswordLogsInAndSavesTheSession() {
        enter("20230001", "dlut@2023")
        waitForFinish()
        // LoginBus reports logged in before the field checks below.
        assertTrue(LoginBus.state.value)
        assertEquals(Activity.RESULT_OK, shadowOf(rule.activity).resultCode)
        assertEquals("张明", AuthManager.displayName(context))
        assertEquals("20230001", AuthManager.studentNumber(context))
        assertEquals("5100001", AuthManager.userId(context))
        assertNotNull(AuthManager.verify(context))
        assertNotNull(AuthManager.pword(context))
        assertNotNull(AuthManager.tgtJson(context))
        // The session's key expiry is stored as 7 hours.
        assertEquals(7, AuthManager.skeyExpiresHours(context))
        // The saved skey is one the server accepts.
        assertTrue(AuthManager.hasWhistleKey())
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStays() {
        enter("20230002", "not-my-password")
        waitFor("学号或密码错误")
        assertFalse(rule.activity.isFinishing)
        assertFalse(AuthManager.isLoggedIn(context))
    }

    @Test
    fun afterAWrongPasswordTheCaptchaDialogAsksForTheCodeInTheImage() {
        // A wrong guess comes first, so the later login with the right password is met with the
        // captcha dialog.
        enter("20230003", "guess")
        waitFor("学号或密码错误")
        rule.onNodeWithText("密码").performTextClearance()
        rule.onNodeWithText("密码").performTextInput("Xinghai#3")
        rule.onNodeWithText("登录").performClick()
        waitFor("输入图片验证码")
        // A wrong code is refused and a new image comes.
        val first = WhistleService.captchaCode("20230003")!!
        // Builds a code that differs in every character: '9' becomes '0' and any other character
        // moves up one code point, so "a7" becomes "b8".
        rule.onNodeWithText("验证码").performTextInput(first.map { if (it == '9') '0' else it + 1 }.joinToString(""))
        rule.onNodeWithText("验证并登录").performClick()
        waitFor("验证码错误，请重新输入")
        assertFalse(rule.activity.isFinishing)
        // The code is read again after the refusal because a new image replaces the first one.
        rule.onNodeWithText("验证码").performTextInput(WhistleService.captchaCode("20230003")!!)
        rule.onNodeWithText("验证并登录").performClick()
        waitForFinish()
        assertEquals("王芳", AuthManager.displayName(context))
    }

    @Test
    fun emptyFieldsAreRefusedBeforeAnyRequest() {
        // Snapshots the request count; if it is unchanged at the end, validation refused both
        // clicks without sending anything.
        val before = CampusServer.requests.size
        rule.onNodeWithText("登录").performClick()
        rule.onNodeWithText("请输入学号和密码").assertExists()
        // Only the student number is filled in and the password stays empty, so the same message
        // appears again.
        rule.onNodeWithText("学号").performTextInput("20230001")
        rule.onNodeWithText("登录").performClick()
        rule.onNodeWithText("请输入学号和密码").assertExists()
        assertEquals(before, CampusServer.requests.size)
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun ssoOpensTheCasPageInWebActivity() {
        rule.onNodeWithText("统一身份认证").performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component?.className)
        // Only the prefix of the single sign-on login address with its service parameter is
        // checked.
        assertTrue(started.getStringExtra("extra_url")!!.startsWith("https://sso.dlut.edu.cn/cas/login?service="))
        // LoginActivity finishes itself once it hands off to WebActivity.
        assertTrue(rule.activity.isFinishing)
    }
}
