/*
 * Shows the login screen in the app theme and handles each way out: back just closes it, the
 * single sign-on choice opens the campus login page in WebActivity and closes, and success
 * refreshes LoginBus, returns RESULT_OK and closes.
 */
package com.sellevex.idutmaterial

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.sellevex.idutmaterial.data.LoginBus
import com.sellevex.idutmaterial.ui.LoginScreen
import com.sellevex.idutmaterial.ui.theme.IdutTheme
import java.net.URLEncoder

/**
 * 内置登录界面（Activity 方式）。
 */
class LoginActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            IdutTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The single sign-on path finishes without calling setResult, so a caller
                    // waiting for a result gets RESULT_CANCELED.
                    LoginScreen(
                        onBack = { finish() },
                        onSsoLogin = {
                            val ssoUrl = "https://sso.dlut.edu.cn/cas/login?service=" +
                                    encode("https://ehall.dlut.edu.cn/")
                            openWeb(this, ssoUrl, "统一身份认证", false)
                            finish()
                        },
                        onSuccess = {
                            LoginBus.refresh(this)
                            setResult(RESULT_OK)
                            finish()
                        }
                    )
                }
            }
        }
    }

    private fun encode(url: String): String =
        URLEncoder.encode(url, "UTF-8")
}
