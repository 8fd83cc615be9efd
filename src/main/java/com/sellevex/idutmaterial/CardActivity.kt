/*
 * Shows the campus card balance and lets the user open the web or virtual card. load injects the
 * session and asks CardRepository for the balance on the IO dispatcher. If that returns NeedLogin
 * or Error, startWebFallback runs a CardBalanceWebReader whose callbacks write the result into the
 * Compose-backed state that CardScreen reads. The webReader field is shared by onResume, load, the
 * reader callbacks and onDestroy, so a reload is skipped while a web read is in progress.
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
import com.sellevex.idutmaterial.data.CardRepository
import com.sellevex.idutmaterial.ui.CardScreen
import com.sellevex.idutmaterial.ui.CardUiState
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import com.sellevex.idutmaterial.web.CardBalanceWebReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 玉兰卡余额：原生读取 → WebView 兜底，并可打开虚拟卡。 */
class CardActivity : ComponentActivity() {

    /**
     * Compose snapshot state, so each assignment recomposes CardScreen; it starts as Loading so
     * the first frame shows progress before load finishes.
     */
    private var state by mutableStateOf<CardUiState>(CardUiState.Loading())
    /**
     * Non-null only while a web fallback read is running; both reader callbacks reset it to null.
     */
    private var webReader: CardBalanceWebReader? = null
    /**
     * onResume also runs right after onCreate, which has already called load; this flag stops that
     * first resume from loading a second time.
     */
    private var resumedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            IdutTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    CardScreen(
                        state = state,
                        onBack = { finish() },
                        onRefresh = { load() },
                        onOpenWeb = {
                            AuthManager.injectSession(this)
                            openWeb(
                                this,
                                "https://api.m.dlut.edu.cn/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=https%3A%2F%2Fcard.m.dlut.edu.cn%2Fhomerj%2FopenRjOAuthPage&response_type=code&scope=base_api&state=weishao",
                                "玉兰卡（网页版）",
                                weishao = true,
                            )
                        },
                        onOpenVirtual = { startActivity(Intent(this, VirtualCardActivity::class.java)) },
                        onOpenLogin = { startActivity(Intent(this, LoginActivity::class.java)) },
                    )
                }
            }
        }
        load()
    }

    override fun onResume() {
        super.onResume()
        // For example, returning from LoginActivity with no web read running reloads the balance,
        // but returning while a reader is active leaves it alone.
        if (resumedOnce && webReader == null) load()
        resumedOnce = true
    }

    override fun onDestroy() {
        // Stops a running web reader as the activity is destroyed and drops the reference to it.
        webReader?.cancel()
        webReader = null
        super.onDestroy()
    }

    private fun load() {
        // Cancels any earlier fallback so a new load never runs alongside a reader from a previous
        // attempt.
        webReader?.cancel()
        webReader = null
        state = CardUiState.Loading()
        lifecycleScope.launch {
            // Called on the main thread before the repository call, as the web button also does
            // before opening its page.
            AuthManager.injectSession(this@CardActivity)
            // Only the repository call runs on IO; execution then resumes in lifecycleScope, so
            // the state writes below happen on the main thread.
            val result = withContext(Dispatchers.IO) { CardRepository.load(this@CardActivity) }
            when (result) {
                is CardRepository.Result.Ok -> state = CardUiState.Content(
                    info = result.info,
                    displayName = AuthManager.displayName(this@CardActivity),
                    studentNumber = AuthManager.studentNumber(this@CardActivity),
                )
                is CardRepository.Result.NeedLogin -> startWebFallback(result.message)
                is CardRepository.Result.Error -> startWebFallback(result.message)
            }
        }
    }

    private fun startWebFallback(message: String) {
        webReader?.cancel()
        state = CardUiState.Loading("正在同步余额，请稍候…")
        webReader = CardBalanceWebReader(
            activity = this,
            onBalance = { balance ->
                webReader = null
                CardRepository.cache(this, balance)
                state = CardUiState.Content(
                    info = CardRepository.CardInfo(balance = balance, lastTime = null, source = "官方玉兰卡网页"),
                    displayName = AuthManager.displayName(this),
                    studentNumber = AuthManager.studentNumber(this),
                )
            },
            onError = { _ ->
                webReader = null
                state = CardUiState.Failure(
                    title = "玉兰卡余额读取失败",
                    message = "余额暂时没有读到，请重试，或打开官方网页版查看。",
                    allowWebFallback = true,
                )
            },
        )
        // The `!!` cannot fail here, because webReader was assigned on the line above.
        webReader!!.start()
    }
}
