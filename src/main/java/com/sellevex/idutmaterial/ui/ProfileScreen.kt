package com.sellevex.idutmaterial.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellevex.idutmaterial.SettingsActivity
import com.sellevex.idutmaterial.data.AuthManager

/** 我的：登录状态（姓名、学号）、登录与退出、设置入口、手动检查更新。 */
@Composable
fun ProfileScreen(loggedIn: Boolean, onLogin: () -> Unit, onLoggedOut: () -> Unit, onCheckUpdate: () -> Unit) {
    val context = LocalContext.current
    // Re-read whenever the login state flips, so a new login shows its own name.
    val name = remember(loggedIn) { AuthManager.displayName(context) }
    val studentNumber = remember(loggedIn) { AuthManager.studentNumber(context) }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.AccountCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // A session from the SSO page alone has no name or student number.
                        Text(
                            if (loggedIn) name ?: "已登录" else "未登录",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            if (loggedIn) studentNumber?.let { "学号 $it" } ?: "统一身份认证" else "登录后查看课表、成绩、校园卡和消息",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                if (loggedIn) {
                    OutlinedButton(onClick = { AuthManager.clear(context, onLoggedOut) }, modifier = Modifier.fillMaxWidth()) {
                        Text("退出登录")
                    }
                } else {
                    Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { Text("去登录") }
                }
            }
        }
        ProfileRow(Icons.Outlined.Settings, "设置") {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
        ProfileRow(Icons.Outlined.SystemUpdate, "检查更新", onCheckUpdate)
    }
}

@Composable
private fun ProfileRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Row(Modifier.padding(horizontal = 18.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            Icon(Icons.Outlined.ChevronRight, contentDescription = null)
        }
    }
}
