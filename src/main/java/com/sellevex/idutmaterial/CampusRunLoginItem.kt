package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The sports-platform login row. Without a session (or after it expired) it asks to log in and
 * shows why; with one it offers a fresh login.
 */
@Suppress("FunctionName")
internal fun CampusRunLoginItem(
    onLogin: () -> Unit,
    state: MutableState<CampusRunUiState>,
): @Composable LazyItemScope.() -> Unit = {
    val ui = state.value
    CampusRunCard {
        if (ui.hasSession) {
            Text("已登录体育平台", style = MaterialTheme.typography.titleMedium)
            if (!ui.monitoring) {
                Text(
                    "校园跑监控已关闭，可在设置中开启",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            OutlinedButton(onClick = onLogin, modifier = Modifier.padding(top = 8.dp)) { Text("重新登录") }
        } else {
            Text("登录体育平台后查看校园跑", style = MaterialTheme.typography.titleMedium)
            ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = onLogin, modifier = Modifier.padding(top = 8.dp)) { Text("登录体育平台") }
        }
    }
}
