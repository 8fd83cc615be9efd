/*
 * Shows a payment QR card on a Compose screen and moves it through Loading, Ready, NeedLogin,
 * Failure and Paid states, all held in one observable property. load() cancels any running jobs,
 * injects the session and asks VirtualCardRepository for a card. On success it starts two
 * coroutines that read and write that same state: a once-a-second countdown against a monotonic
 * deadline that reloads at zero, and a five-second poll that switches to Paid. Each loop stops
 * itself once the state is no longer Ready, and onResume retries after a login screen returns.
 */
package com.sellevex.idutmaterial

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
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
import com.sellevex.idutmaterial.data.VirtualCardRepository
import com.sellevex.idutmaterial.ui.VirtualCardScreen
import com.sellevex.idutmaterial.ui.VirtualCardUiState
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VirtualCardActivity : ComponentActivity() {

    /**
     * Compose observes this property, so each assignment recomposes VirtualCardScreen; only this
     * class can write it.
     */
    var state by mutableStateOf<VirtualCardUiState>(VirtualCardUiState.Loading)
        private set
    /**
     * Elapsed-realtime millisecond at which the current card expires; it is set only after a
     * successful load.
     */
    private var deadline = 0L
    private var loadJob: Job? = null
    private var tickJob: Job? = null
    private var pollJob: Job? = null
    /**
     * Lets onResume skip the first resume after onCreate, because onCreate has already started a
     * load.
     */
    private var resumedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            IdutTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    VirtualCardScreen(
                        state = state,
                        onBack = { finish() },
                        onRetry = { load() },
                        onLogin = {
                            startActivity(Intent(this, LoginActivity::class.java))
                        },
                        onBalance = {
                            AuthManager.injectSession(this)
                            openWeb(
                                this,
                                "https://api.m.dlut.edu.cn/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=https%3A%2F%2Fcard.m.dlut.edu.cn%2Fhomerj%2FopenRjOAuthPage&response_type=code&scope=base_api&state=weishao",
                                "玉兰卡（网页版）",
                                weishao = true
                            )
                        },
                        onDone = { finish() }
                    )
                }
            }
        }
        load()
    }

    override fun onResume() {
        super.onResume()
        // Reloads only when the screen was waiting for a login, for example after returning from
        // LoginActivity; Ready and Failure states are left as they are.
        if (resumedOnce && state is VirtualCardUiState.NeedLogin) load()
        resumedOnce = true
    }

    override fun onDestroy() {
        loadJob?.cancel()
        tickJob?.cancel()
        pollJob?.cancel()
        super.onDestroy()
    }

    fun load() {
        // Cancelling all three jobs first stops an old countdown or poll from overwriting the
        // state of the new request.
        loadJob?.cancel()
        tickJob?.cancel()
        pollJob?.cancel()
        state = VirtualCardUiState.Loading
        loadJob = lifecycleScope.launch {
            AuthManager.injectSession(this@VirtualCardActivity)
            val result = VirtualCardRepository.generate(this@VirtualCardActivity)
            when (result) {
                is VirtualCardRepository.Result.Ok -> {
                    // The generated card is valid for 300 seconds
                    deadline = SystemClock.elapsedRealtime() + VirtualCardRepository.QR_VALID_SECONDS * 1000L
                    // The deadline above uses elapsedRealtime, so changing the wall clock neither
                    // shortens nor extends the countdown.
                    state = VirtualCardUiState.Ready(
                        card = result.card,
                        remainingSeconds = VirtualCardRepository.QR_VALID_SECONDS,
                        name = AuthManager.displayName(this@VirtualCardActivity),
                        studentNumber = AuthManager.studentNumber(this@VirtualCardActivity)
                    )
                    startTick()
                    startPoll(result.card)
                }
                is VirtualCardRepository.Result.NeedLogin -> {
                    state = VirtualCardUiState.NeedLogin(result.message)
                }
                is VirtualCardRepository.Result.Error -> {
                    state = VirtualCardUiState.Failure(result.message)
                }
            }
        }
    }

    private fun startTick() {
        tickJob?.cancel()
        tickJob = lifecycleScope.launch {
            while (isActive) {
                val current = state as? VirtualCardUiState.Ready ?: break
                // Integer division rounds down: 4,500 ms left gives 4, and a tick that lands past
                // the deadline is clamped to 0.
                val remaining = ((deadline - SystemClock.elapsedRealtime()) / 1000L)
                    .coerceAtLeast(0L).toInt()
                // Writing only on change avoids a recomposition when two ticks land in the same
                // second.
                if (remaining != current.remainingSeconds) {
                    state = current.copy(remainingSeconds = remaining)
                }
                if (remaining <= 0) {
                    // load() cancels this job along with the others, so break ends the loop here
                    // instead of waiting for the next delay to throw.
                    load()
                    break
                }
                delay(1000)
            }
        }
    }

    private fun startPoll(card: VirtualCardRepository.Card) {
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            // Check every 5 seconds whether the card has been used for a payment
            while (isActive) {
                // Waiting first means the first check happens five seconds after the card appears.
                delay(5000L)
                // Polling stops once the screen has left Ready, for example after the countdown
                // has started a reload.
                if (state !is VirtualCardUiState.Ready) return@launch
                val result = VirtualCardRepository.poll(this@VirtualCardActivity, card)
                // A null result means no payment has been seen yet, so the loop keeps polling.
                if (result != null) {
                    state = VirtualCardUiState.Paid(result.title, result.description)
                    // Also stops the countdown directly, although its own loop would end once it
                    // sees the Paid state.
                    tickJob?.cancel()
                    return@launch
                }
            }
        }
    }
}
