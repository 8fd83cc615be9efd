/*
 * Shows the exam timetable, read through an AcademicWebReader after the session has been checked
 * on an IO thread. onCreate binds the Compose screen to the observable state and starts the first
 * load. onResume reloads only on later resumes, and only when no reader is active. Each load
 * cancels the previous job and reader, shows Loading, then builds a reader whose callback maps the
 * result onto state. A NeedLogin result triggers one forced session refresh and a single retry,
 * and a second NeedLogin ends in a login failure.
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
import com.sellevex.idutmaterial.data.SessionRefresher
import com.sellevex.idutmaterial.notification.ReminderScheduler
import com.sellevex.idutmaterial.ui.ExamScreen
import com.sellevex.idutmaterial.ui.ExamUiState
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import com.sellevex.idutmaterial.web.AcademicKind
import com.sellevex.idutmaterial.web.AcademicLoadResult
import com.sellevex.idutmaterial.web.AcademicWebReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExamActivity : ComponentActivity() {
    /**
     * Compose state read by ExamScreen. Only load and the reader callback assign it, so any change
     * here recomposes the screen.
     */
    internal var state: ExamUiState by mutableStateOf(ExamUiState.Loading)
        private set
    private var loadJob: Job? = null
    /**
     * Skips the first onResume, which always follows onCreate, and onCreate has already called
     * load.
     */
    private var resumedOnce = false
    /**
     * Non-null from the moment the reader is built until its callback runs or the load is
     * cancelled. onResume uses it to avoid starting a second read.
     */
    private var reader: AcademicWebReader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            IdutTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    ExamScreen(
                        state = state,
                        onBack = { finish() },
                        onRefresh = { load() },
                        onOpenWeb = {
                            AuthManager.injectSession(this)
                            openWeb(
                                this,
                                "https://jxgl.dlut.edu.cn/student/for-std/exam-arrange",
                                "考试安排（网页版）",
                            )
                        },
                        onLogin = { startActivity(Intent(this, LoginActivity::class.java)) },
                    )
                }
            }
        }
        load()
    }

    override fun onResume() {
        super.onResume()
        // A later resume, for example returning from LoginActivity, reloads unless a read is still
        // pending.
        if (resumedOnce && reader == null) load()
        resumedOnce = true
    }

    override fun onDestroy() {
        // Cancels both the session step and the page read, so neither keeps running for a
        // destroyed activity.
        loadJob?.cancel()
        reader?.cancel()
        reader = null
        super.onDestroy()
    }

    private fun load(retried: Boolean = false) {
        // Clears earlier work first, so a stale reader cannot overwrite the state this load sets.
        loadJob?.cancel()
        reader?.cancel()
        reader = null
        state = ExamUiState.Loading
        loadJob = lifecycleScope.launch {
            withContext(Dispatchers.IO) { SessionRefresher.ensure(this@ExamActivity) }
            // The session check may outlast the activity, so no reader is created for one that is
            // finishing or gone.
            if (isFinishing || isDestroyed) return@launch
            reader = AcademicWebReader(this@ExamActivity, AcademicKind.EXAM) { result ->
                reader = null
                state = when (result) {
                    is AcademicLoadResult.Exam -> {
                        // Reminders are rescheduled only from successfully read exam data.
                        ReminderScheduler.updateExam(this@ExamActivity, result.data)
                        ExamUiState.Content(result.data)
                    }
                    // The read after a renewed session still asking for login ends in that failure.
                    is AcademicLoadResult.NeedLogin -> if (retried) {
                        ExamUiState.Failure("需要重新登录", result.message, true)
                    } else {
                        // Dispatched, not started at once: a refresh that ends at once must not come before the
                        // "正在恢复登录态…" state set below.
                        lifecycleScope.launch(Dispatchers.Main) {
                            val renewed = withContext(Dispatchers.IO) {
                                SessionRefresher.ensure(this@ExamActivity, force = true)
                            }
                            // If the session was renewed, load(retried = true) resets to Loading,
                            // and a second NeedLogin then fails at once. Each user-started load
                            // therefore retries at most once.
                            if (renewed) load(retried = true) else state = ExamUiState.Failure(
                                title = "需要重新登录",
                                detail = result.message,
                                needLogin = true,
                            )
                        }
                        // Shown while the forced refresh runs. needLogin is false, so no login
                        // prompt appears yet.
                        ExamUiState.Failure("正在恢复登录态…", "正在重新连接教务系统", false)
                    }
                    is AcademicLoadResult.Error -> ExamUiState.Failure("考试安排读取失败", result.message, false)
                    is AcademicLoadResult.Grade -> ExamUiState.Failure("考试安排读取失败", "页面返回的数据类型不正确，请重试。", false)
                }
            }.also { it.start() }
        }
    }
}
