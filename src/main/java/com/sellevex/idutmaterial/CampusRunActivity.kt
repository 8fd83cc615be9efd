/*
 * Hosts the campus-run screen and keeps the background monitoring service in line with the user's
 * setting and stored sports session. onCreate injects the auth session, reconciles monitoring,
 * then renders CampusRunRoute with callbacks that finish, bump the refresh key or open
 * SportsWebActivity. onResume reconciles again and bumps the key, so a fresh launch runs
 * ensureMonitoring twice. Login and page views both start SportsWebActivity with mode, path and
 * title extras. Only login goes through the result launcher.
 */
package com.sellevex.idutmaterial

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.sellevex.idutmaterial.data.AppSettings
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.SportsSessionStore
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import com.sellevex.idutmaterial.web.SportsWebActivity

class CampusRunActivity : ComponentActivity() {
    /**
     * Compose state passed into CampusRunRoute. Each increment, from onRefresh or onResume, hands
     * the route a new value to react to. On first launch it reads 1 once onResume has run.
     */
    internal var refreshKey by mutableIntStateOf(0)

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires. Only RESULT_OK shows a toast, and a cancelled login is
     * silent.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            Toast.makeText(this, "体育平台登录成功", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        AuthManager.injectSession(this)
        ensureMonitoring()
        setContent {
            IdutTheme {
                CampusRunRoute(
                    refreshKey = refreshKey,
                    onBack = { finish() },
                    onOpenLogin = { openLogin() },
                    onRefresh = { refreshKey++ },
                    onOpenWeb = { openSportsWeb("/mobile/#/extExercise", "校园跑网页版") },
                    onOpenBodyTest = { openSportsWeb("/mobile/#/physica", "体质测评") },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ensureMonitoring()
        refreshKey++
    }

    /**
     * Order matters. If the setting is off, the service is stopped even when a session exists. If
     * there is no session, nothing is started or stopped. Otherwise the stored monitoring flag is
     * set before the service starts.
     */
    private fun ensureMonitoring() {
        if (!AppSettings.isCampusRunMonitoringEnabled(this)) {
            CampusRunService.stop(this)
            return
        }
        // Returning here leaves an already running service untouched.
        if (SportsSessionStore.get(this) == null) {
            return
        }
        if (!SportsSessionStore.isMonitoring(this)) {
            SportsSessionStore.setMonitoring(this, true)
        }
        CampusRunService.start(this)
    }

    /**
     * Always uses login mode on the fixed exercise path. The outcome returns through
     * loginLauncher.
     */
    internal fun openLogin() {
        val intent = Intent(this, SportsWebActivity::class.java).apply {
            putExtra("extra_mode", "login")
            putExtra("extra_path", "/mobile/#/extExercise")
            putExtra("extra_title", "登录体育平台")
        }
        loginLauncher.launch(intent)
    }

    internal fun openSportsWeb(path: String, title: String) {
        val intent = Intent(this, SportsWebActivity::class.java).apply {
            putExtra("extra_mode", "view")
            putExtra("extra_path", path)
            putExtra("extra_title", title)
        }
        startActivity(intent)
    }
}
