/*
 * Shows the user's network account status in a Compose screen and keeps it current. Each load
 * shows the cached status (or a loading state), then calls the repository on the IO dispatcher. A
 * failed load falls back to a web-session reader. Every load and onDestroy bumps a generation
 * counter, and each callback drops its result unless the counter still matches the value it
 * captured. Successful results are stabilized and cached before being shown.
 */
package com.sellevex.idutmaterial

import android.os.Bundle
import android.widget.Toast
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
import com.sellevex.idutmaterial.data.NetworkRepository
import com.sellevex.idutmaterial.ui.NetworkScreen
import com.sellevex.idutmaterial.ui.NetworkUiState
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import com.sellevex.idutmaterial.web.NetworkWebReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetworkActivity : ComponentActivity() {

    /**
     * Backed by Compose mutable state, so each assignment here recomposes NetworkScreen with the
     * new value.
     */
    private var state: NetworkUiState by mutableStateOf(NetworkUiState.Loading)
    private var loadJob: Job? = null
    /**
     * Raised by every load() and by onDestroy; async callbacks compare against the value captured
     * at their start.
     */
    private var generation = 0

    // Fallback reader that fetches the status through the web session.
    private var webReader: NetworkWebReader? = null

    // Automatic refreshes on resume are rate limited; the refresh button always reloads.
    private var resumedOnce = false
    /**
     * Set when any load starts, including button refreshes, so onResume's 30-second throttle
     * counts from the latest load of either kind.
     */
    private var lastAutoRefreshAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            IdutTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // The web button injects the session through AuthManager before opening the
                    // page.
                    NetworkScreen(
                        state = state,
                        onBack = { finish() },
                        onRefresh = { load() },
                        onOpenWeb = {
                            AuthManager.injectSession(this)
                            openWeb(
                                this,
                                "https://api.m.dlut.edu.cn/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=https%3a%2f%2flightapp.m.dlut.edu.cn%2fcheck%2fnethelp&response_type=code&scope=base_api&state=dlut",
                                "网络自助（网页版）",
                                false,
                                false,
                            )
                        },
                    )
                }
            }
        }
        // The first onResume after this sees resumedOnce false and skips its own load, so startup
        // loads once.
        load()
    }

    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        // With the last load at t=0, a resume at 20 s is skipped and one at 45 s reloads. A resume
        // is also skipped while a web read is running, because load() would cancel it.
        if (resumedOnce && webReader == null && now - lastAutoRefreshAt >= 30_000) load()
        resumedOnce = true
    }

    override fun onDestroy() {
        generation += 1 // cancelled or not, a late callback must not touch state
        loadJob?.cancel()
        loadJob = null
        webReader?.cancel()
        webReader = null
        super.onDestroy()
    }

    private fun load() {
        // Taking a fresh attempt number and cancelling the previous job and web reader leaves only
        // one source able to write state.
        val attempt = ++generation
        lastAutoRefreshAt = System.currentTimeMillis()
        loadJob?.cancel()
        webReader?.cancel()
        webReader = null

        // With a cache, the old figures stay visible with the refreshing flag set; without one,
        // the screen shows Loading.
        NetworkRepository.cached(this)?.let { state = NetworkUiState.Content(it, refreshing = true) }
            ?: run { state = NetworkUiState.Loading }

        loadJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { NetworkRepository.load(this@NetworkActivity) }
            if (attempt != generation) return@launch // superseded by a newer attempt
            when (result) {
                // Stabilize the status before caching and showing it.
                is NetworkRepository.Result.Ok -> {
                    val stable = NetworkRepository.stabilize(this@NetworkActivity, result.status)
                    NetworkRepository.cache(this@NetworkActivity, stable)
                    // The refreshing flag stays set when stabilize returned a different instance
                    // from the one loaded, compared by reference.
                    state = NetworkUiState.Content(stable, refreshing = stable !== result.status)
                }

                is NetworkRepository.Result.Error -> {
                    // Show cached data if any and fall back to reading via the web session.
                    NetworkRepository.cached(this@NetworkActivity)?.let {
                        state = NetworkUiState.Content(it, refreshing = true)
                    }
                    // Passes this load's attempt number, so web callbacks are checked against the
                    // same generation as the repository job.
                    loadViaWeb(attempt)
                }
            }
        }
    }

    private fun loadViaWeb(generationAtStart: Int) {
        if (webReader != null) return // a web read is already running
        webReader = NetworkWebReader(
            activity = this,
            onResult = { status ->
                if (generationAtStart != generation) return@NetworkWebReader // superseded by a newer attempt
                val stable = NetworkRepository.stabilize(this, status)
                NetworkRepository.cache(this, stable)
                state = NetworkUiState.Content(stable, refreshing = stable !== status)
                webReader = null
            },
            onFailure = { message ->
                if (generationAtStart != generation) return@NetworkWebReader
                // With cached figures the refreshing bar stops and the failure shows as a toast.
                state = NetworkRepository.cached(this)?.let {
                    // The toast appears only when cached figures exist. Without them, the Failure
                    // state carries the message instead.
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    NetworkUiState.Content(it, refreshing = false)
                } ?: NetworkUiState.Failure(message)
                webReader = null
            },
        ).also { it.start() }
    }
}
