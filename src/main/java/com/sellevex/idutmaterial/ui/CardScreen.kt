/*
 * Draws the card page from a CardUiState inside CentredStateScaffold, with back, refresh and 网页版
 * always in the top bar. Each state places its items straight into the scaffold's content. Loading
 * shows a spinner with a message. Content shows the balance card and the virtual card button.
 * Failure shows title, message, retry, an optional web fallback and login. The same onRefresh
 * serves both the top bar icon and the retry button, and onOpenWeb serves both 网页版 and the
 * fallback, so each action has one handler for the caller to supply.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 玉兰卡页面：余额、持卡人、刷新、网页版、虚拟卡与登录入口。 */
@Composable
fun CardScreen(
    state: CardUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenWeb: () -> Unit,
    onOpenVirtual: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    CentredStateScaffold(
        title = "玉兰卡",
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        actions = {
            IconButton(onClick = onRefresh) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新")
            }
            TextButton(onClick = onOpenWeb) { Text("网页版") }
        },
    ) {
        when (state) {
            is CardUiState.Loading -> {
                CircularProgressIndicator()
                // The state can carry its own progress text; without one the default message is
                // shown.
                Text(state.message ?: "正在读取余额…", style = MaterialTheme.typography.bodyMedium)
            }
            is CardUiState.Content -> {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("余额（元）", style = MaterialTheme.typography.labelMedium)
                        Text(
                            "¥${state.info.balance}",
                            style = MaterialTheme.typography.displaySmall,
                            fontWeight = FontWeight.Bold,
                        )
                        // Name and student number are shown only when the session knows them.
                        listOfNotNull(state.displayName, state.studentNumber).takeIf { it.isNotEmpty() }?.let {
                            // With both present the two are joined with " · "; with only one, that
                            // value shows alone.
                            Text(it.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
                        }
                        // Null parts are dropped; when both are null the line is still placed,
                        // with empty text.
                        Text(
                            listOfNotNull(state.info.source, state.info.lastTime).joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Button(onClick = onOpenVirtual, modifier = Modifier.fillMaxWidth()) { Text("虚拟卡付款码") }
            }
            is CardUiState.Failure -> {
                Text(state.title, style = MaterialTheme.typography.titleMedium)
                Text(state.message, style = MaterialTheme.typography.bodyMedium)
                // Retry calls the same onRefresh as the top bar's refresh icon.
                Button(onClick = onRefresh) { Text("重试") }
                // The web fallback button appears only when the failure allows it.
                if (state.allowWebFallback) {
                    OutlinedButton(onClick = onOpenWeb) { Text("打开官方网页版") }
                }
                // Login is offered on every failure, whatever the cause.
                TextButton(onClick = onOpenLogin) { Text("去登录") }
            }
        }
    }
}
