/*
 * Shows the course schedule in Compose and fills it by fetching the schedule off the main thread.
 * If the first fetch reports that a login is needed, it forces a session renewal and retries once.
 * Compose reads two observable fields, state and selectedWeek. load resets both, then sets state
 * to content or a failure when its coroutine finishes. A successful fetch also passes the schedule
 * to the reminder scheduler before the screen shows it.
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
import com.sellevex.idutmaterial.data.ScheduleRepository
import com.sellevex.idutmaterial.data.SessionRefresher
import com.sellevex.idutmaterial.notification.ReminderScheduler
import com.sellevex.idutmaterial.ui.ScheduleScreen
import com.sellevex.idutmaterial.ui.ScheduleUiState
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScheduleActivity : ComponentActivity() {
    /**
     * Each assignment to this Compose state recomposes ScheduleScreen. It starts as Loading so the
     * screen has a value before the first fetch returns.
     */
    private var state by mutableStateOf<ScheduleUiState>(ScheduleUiState.Loading)
    /**
     * Null means no week is chosen. load sets it back to null on every refresh, so a week the user
     * picked is dropped when the data reloads.
     */
    private var selectedWeek by mutableStateOf<Int?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            IdutTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    ScheduleScreen(
                        state = state,
                        selectedWeek = selectedWeek,
                        onBack = { finish() },
                        onRefresh = ::load,
                        onSelectWeek = { selectedWeek = it },
                        onWebSchedule = {
                            openWeb(
                                this,
                                "https://jxgl.dlut.edu.cn/student/for-std/course-table",
                                "我的课表（网页版）",
                                desktop = true,
                            )
                        },
                        onLogin = { startActivity(Intent(this, LoginActivity::class.java)) },
                    )
                }
            }
        }
        // Runs after setContent so the first fetch starts once the UI is set up; onRefresh calls
        // the same method.
        load()
    }

    private fun load() {
        state = ScheduleUiState.Loading
        selectedWeek = null
        lifecycleScope.launch {
            // This non-forced session check runs before every fetch, and its return value is
            // ignored, unlike the forced call below.
            withContext(Dispatchers.IO) { SessionRefresher.ensure(this@ScheduleActivity) }
            var result = withContext(Dispatchers.IO) { ScheduleRepository.load() }
            // On an expired session, force a renewal and retry once.
            if (result is ScheduleRepository.Result.NeedLogin) {
                val renewed = withContext(Dispatchers.IO) {
                    SessionRefresher.ensure(this@ScheduleActivity, force = true)
                }
                // If renewal returns false, result stays NeedLogin and ends in the login-required
                // failure branch.
                if (renewed) {
                    result = withContext(Dispatchers.IO) { ScheduleRepository.load() }
                }
            }
            state = when (result) {
                is ScheduleRepository.Result.Ok -> {
                    // Reminders are updated only on this success branch; neither failure branch
                    // calls the reminder scheduler.
                    ReminderScheduler.updateSchedule(this@ScheduleActivity, result.schedule)
                    ScheduleUiState.Content(result.schedule)
                }

                is ScheduleRepository.Result.NeedLogin -> {
                    // The last argument is true here and false in the Error branch, which is the
                    // only flag that tells the two failure kinds apart.
                    ScheduleUiState.Failure(
                        "需要重新登录",
                        result.message,
                        true,
                    )
                }

                is ScheduleRepository.Result.Error -> {
                    ScheduleUiState.Failure(
                        "课表读取失败",
                        result.message,
                        false,
                    )
                }
            }
        }
    }
}
