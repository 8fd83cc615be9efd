/*
 * Gates opening the smart student-affairs entry. It first checks login state, then resolves the
 * entry URL in a coroutine, opens it in WebActivity and closes itself. The loading, error and
 * needLogin Compose states can only be set inside this class and are read by SmartXuegongScreen.
 * That screen offers a retry, which forces a refresh, or a jump to LoginActivity. load runs once
 * from onCreate and again on each retry, and every call cancels the previous job first.
 */
package com.sellevex.idutmaterial

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.SchoolAppRepository
import com.sellevex.idutmaterial.data.SportsPlatform
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import com.sellevex.idutmaterial.web.WebActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class SmartXuegongActivity : ComponentActivity() {

  /**
   * Holds the running resolve coroutine, or null when none runs, so load and onDestroy can cancel
   * it.
   */
  private var job: Job? = null
  internal var loading by mutableStateOf(true)
    private set
  internal var error by mutableStateOf<String?>(null)
    private set
  internal var needLogin by mutableStateOf(false)
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContent {
      IdutTheme {
        SmartXuegongScreen(
          loading = loading,
          error = error,
          needLogin = needLogin,
          onNavigateBack = { finish() },
          onRetry = { load(forceRefresh = true) },
          onOpenLogin = {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
          },
        )
      }
    }
    load(forceRefresh = false)
  }

  override fun onDestroy() {
    job?.cancel()
    job = null
    super.onDestroy()
  }

  internal fun load(forceRefresh: Boolean) {
    job?.cancel()
    job = null

    // This is read before the login check, but the not-logged-in message wins when both checks
    // fail; a blank value counts as missing.
    val verify = AuthManager.verify(this)?.takeIf { it.isNotBlank() }
    if (!AuthManager.isLoggedIn(this)) {
      loading = false
      needLogin = true
      error = "请先登录后再打开智慧学工。"
      return
    }
    if (verify.isNullOrBlank()) {
      loading = false
      needLogin = true
      error = "当前网页登录态拿不到智慧学工入口，请使用账号密码登录后再试。"
      return
    }

    loading = true
    error = null
    needLogin = false
    job = lifecycleScope.launch {
      // Gives up after 30,000 ms (30 s); a timeout makes entry null, which leads to the retry
      // message below.
      val entry = withTimeoutOrNull(30_000) {
        SchoolAppRepository.resolve(
          this@SmartXuegongActivity,
          listOf("智慧学工", "学工"),
          "smart_xuegong",
          forceRefresh,
        )
      }
      // Clears the finished job so a later load or onDestroy does not cancel a completed
      // coroutine.
      job = null
      if (entry == null) {
        loading = false
        error = "暂时没有拿到智慧学工入口，请稍后重试。"
        return@launch
      }

      val directUrl = SportsPlatform.officialUrl(
        entry.url,
        entry.type,
        AuthManager.verify(this@SmartXuegongActivity),
      )
      // Runs before WebActivity starts; the finish that follows removes this activity, so back
      // skips it.
      AuthManager.injectSession(this@SmartXuegongActivity)
      startActivity(
        Intent(this@SmartXuegongActivity, WebActivity::class.java).apply {
          putExtra("extra_url", directUrl)
          putExtra("extra_title", "智慧学工")
          putExtra("extra_desktop", false)
        },
      )
      finish()
    }
  }
}
