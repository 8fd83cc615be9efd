package com.sellevex.idutmaterial

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.sellevex.idutmaterial.data.AuthManager
import com.sellevex.idutmaterial.data.LoginBus
import com.sellevex.idutmaterial.ui.theme.IdutTheme

class MainActivity : ComponentActivity() {

    /**
     * This is registered as a property because launchers must be registered before the activity
     * starts. The user's choice is ignored.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* 用户选择结果，不论同意与否都继续 */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        AuthManager.injectSession(this)
        LoginBus.refresh(this)

        // This is read once per creation, and a null intent counts as false.
        val openMessages = intent?.getBooleanExtra("open_messages", false) ?: false

        setContent {
            IdutTheme {
                AppRoot(openMessages = openMessages)
            }
        }

        requestNotificationPermissionIfNeeded()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent lets the recreated activity's onCreate read this intent's extras, because
        // openMessages is only captured at creation.
        setIntent(intent)
        if (intent.getBooleanExtra("open_messages", false)) {
            recreate()
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
