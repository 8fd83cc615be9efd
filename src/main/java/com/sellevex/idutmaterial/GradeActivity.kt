/*
 * Shows grades natively by running an AcademicWebReader for the grade kind, after
 * SessionRefresher.ensure has run on the IO dispatcher. The reader's result callback is mapped
 * into the Compose state that GradeScreen draws. A need-login result triggers one forced session
 * refresh and a reload marked as retried. An error hands off to the official grade page in
 * WebActivity and then finishes this screen. load, openOfficialGrade, onResume and onDestroy all
 * use the shared reader and loadJob fields, cancelling the previous ones before new work starts.
 */
package com.sellevex.idutmaterial

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.SchoolAppRepository
import com.sellevex.idutmaterial.data.SessionRefresher
import com.sellevex.idutmaterial.data.SportsPlatform
import com.sellevex.idutmaterial.ui.GradeScreen
import com.sellevex.idutmaterial.ui.GradeUiState
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import com.sellevex.idutmaterial.web.AcademicKind
import com.sellevex.idutmaterial.web.AcademicLoadResult
import com.sellevex.idutmaterial.web.AcademicWebReader
import com.sellevex.idutmaterial.web.WebActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Native grade viewer with a fallback to the official grade page. */
class GradeActivity : ComponentActivity() {
  /**
   * Backed by Compose state, so each assignment recomposes GradeScreen.
   */
  private var state by mutableStateOf<GradeUiState>(GradeUiState.Loading)
  /**
   * Set while a read is running; the result callback clears it, so null here means no read is
   * pending.
   */
  private var reader: AcademicWebReader? = null
  private var loadJob: Job? = null
  /**
   * Skips the first onResume, which follows onCreate, where load has already been called.
   */
  private var resumedOnce = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContent { IdutTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
          GradeScreen(
            state = state,
            onBack = { finish() },
            onRefresh = { load() },
            onOpenWeb = { openOfficialGrade() },
            onLogin = { startActivity(Intent(this, LoginActivity::class.java)) },
          )
        }
      } }
    load()
  }

  override fun onResume() {
    super.onResume()
    // Reloads on return, for example from LoginActivity, only when no read is in progress, so a
    // running read is not restarted.
    if (resumedOnce && reader == null) load()
    resumedOnce = true
  }

  override fun onDestroy() {
    loadJob?.cancel()
    reader?.cancel()
    reader = null
    super.onDestroy()
  }

  private fun load(retried: Boolean = false) {
    // Cancelling the previous job and reader first keeps at most one load outstanding.
    loadJob?.cancel()
    reader?.cancel()
    reader = null
    state = GradeUiState.Loading
    loadJob = lifecycleScope.launch {
      withContext(Dispatchers.IO) { SessionRefresher.ensure(this@GradeActivity) }
      // The Activity may have finished or been destroyed while the session was refreshed.
      if (isFinishing || isDestroyed) return@launch
      reader = AcademicWebReader(this@GradeActivity, AcademicKind.GRADE) { result ->
        reader = null
        state = when (result) {
          is AcademicLoadResult.Grade -> GradeUiState.Content(result.data)
          // Only one forced session refresh: the reload after a renewed session is retried, so a
          // page that still asks for login then shows the failure.
          is AcademicLoadResult.NeedLogin -> if (retried) {
            GradeUiState.Failure("需要重新登录", result.message, true)
          } else {
            // Dispatched, not started at once: a refresh that ends at once must not come before the
            // "正在恢复登录态…" state set below.
            lifecycleScope.launch(Dispatchers.Main) {
              val renewed = withContext(Dispatchers.IO) { SessionRefresher.ensure(this@GradeActivity, force = true) }
              // A renewed session restarts the whole flow with retried set to true; otherwise the
              // failure replaces the interim state.
              if (renewed) load(retried = true) else state = GradeUiState.Failure("需要重新登录", result.message, true)
            }
            GradeUiState.Failure("正在恢复登录态…", "正在重新连接教务系统", needLogin = false)
          }
          is AcademicLoadResult.Error -> {
            // Fall back to the official grade page when native reading fails.
            openOfficialGrade(auto = true, message = result.message)
            // Loading stays shown until WebActivity starts and this screen finishes, or until
            // openOfficialGrade sets a failure.
            GradeUiState.Loading
          }
          is AcademicLoadResult.Exam -> GradeUiState.Failure("成绩读取失败", "页面返回的数据类型不正确，请重试。", false)
        }
      }.also { it.start() }
    }
  }

  /**
   * auto is true only on the error fallback, where this activity finishes after opening the page;
   * when opened from the screen's button, it stays underneath.
   */
  private fun openOfficialGrade(auto: Boolean = false, message: String? = null) {
    reader?.cancel(); reader = null
    state = GradeUiState.Loading
    lifecycleScope.launch {
      // Gives up after 30 seconds; a timeout and a null from resolve both lead to the failure
      // state below.
      val entry = withTimeoutOrNull(30_000) {
        SchoolAppRepository.resolve(
          this@GradeActivity,
          listOf("成绩查询", "成绩"),
          cacheKey = "grade_query",
          force = true,
        )
      }
      if (entry == null) {
        state = GradeUiState.Failure(
          title = "成绩暂时没读到",
          detail = message ?: "原版成绩入口暂时没有打开，请稍后重试。",
          needLogin = !AuthManager.isLoggedIn(this@GradeActivity),
        )
        return@launch
      }
      val url = SportsPlatform.officialUrl(entry.url, entry.type, AuthManager.verify(this@GradeActivity))
      AuthManager.injectSession(this@GradeActivity)
      startActivity(Intent(this@GradeActivity, WebActivity::class.java).apply {
        putExtra("extra_url", url)
        putExtra("extra_title", "成绩查询")
        putExtra("extra_desktop", false)
      })
      if (auto) finish()
    }
  }
}
