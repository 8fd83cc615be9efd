package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The waiting screen before 智慧学工 opens: progress while the entry resolves, otherwise the
 * message with login (no session or no verify token) or retry (the resolve failed).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SmartXuegongScreen(
    loading: Boolean,
    error: String?,
    needLogin: Boolean,
    onNavigateBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = SmartXuegongTitle,
                navigationIcon = { IconButton(onClick = onNavigateBack, content = SmartXuegongBackIcon) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (loading) {
                CircularProgressIndicator()
                Text("正在打开智慧学工…")
            } else {
                error?.let { Text(it, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center) }
                if (needLogin) {
                    Button(onClick = onOpenLogin, content = SmartXuegongLoginLabel)
                } else {
                    Button(onClick = onRetry, content = SmartXuegongRetryLabel)
                }
            }
        }
    }
}
