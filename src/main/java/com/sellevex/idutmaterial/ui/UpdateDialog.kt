/*
 * Shows the app-update flow as a modal dialog picked by the current UpdateUiState: nothing while
 * idle or checking, an offer with release notes, a progress dialog while downloading, and simple
 * dialogs for no update or an error. The dialog keeps no state of its own. The caller owns the
 * state and moves it on through the two callbacks: onDownload receives the offered UpdateInfo, and
 * onDismiss closes or postpones.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellevex.idutmaterial.data.UpdateInfo
import com.sellevex.idutmaterial.data.UpdateUiState

/**
 * Every call renders only from its arguments, so when the caller passes a new state on
 * recomposition, a different dialog replaces the current one.
 */
@Composable
fun UpdateDialog(
    state: UpdateUiState,
    onDownload: (UpdateInfo) -> Unit,
    onDismiss: () -> Unit,
) {
    when (state) {
        // Idle and Checking emit no UI, so no dialog appears while a check is in progress.
        UpdateUiState.Idle, UpdateUiState.Checking -> {}

        is UpdateUiState.Available ->
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = { onDownload(state.info) }) {
                        // The confirm button passes state.info, the same object that supplied the
                        // version in the title, so the caller gets exactly the update that was
                        // shown.
                        Text("下载并安装")
                    }
                },
                dismissButton = {
                    TextButton(onClick = onDismiss) {
                        Text("稍后")
                    }
                },
                title = {
                    Text("发现新版本 ${state.info.version}")
                },
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "当前版本 1.7.32",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(10.dp))
                        // Blank release notes fall back to a generic message, and the text is cut
                        // to its first 600 characters so a long changelog cannot grow the dialog
                        // without bound; for example, 1,000 characters of notes show only the
                        // first 600.
                        Text(
                            state.info.releaseNotes
                                .ifBlank { "新版本已发布。" }
                                .take(600),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                },
            )

        is UpdateUiState.Downloading ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = {
                    Text(
                        "正在下载更新",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // While downloading, onDismissRequest does nothing and confirmButton is
                        // empty, so the user cannot close this dialog; it goes away only when the
                        // caller moves the state on. A negative percent means progress is unknown,
                        // and the label then shows a downloading text instead of a number.
                        Text(
                            if (state.percent >= 0) {
                                "My大工 ${state.version} · ${state.percent}%"
                            } else {
                                "My大工 ${state.version} · 正在下载"
                            },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(12.dp))
                        if (state.percent >= 0) {
                            // The progress lambda expects a fraction from 0 to 1, so percent is
                            // divided by 100f; for example, 42 becomes 0.42.
                            LinearProgressIndicator(
                                progress = { state.percent / 100f },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // With no progress value, the indicator runs in indeterminate mode.
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    }
                },
            )

        is UpdateUiState.NoUpdate ->
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = onDismiss) {
                        // The button and a dismiss request both call onDismiss, which leaves it to
                        // the caller to reset the state.
                        Text("好")
                    }
                },
                title = {
                    Text(
                        "已是最新版本",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                text = {
                    Text(
                        "My大工 1.7.32 已经是最新版本。",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
            )

        is UpdateUiState.Error ->
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = onDismiss) {
                        // The error dialog shows state.message unchanged as its body and offers
                        // only the acknowledge button, which calls onDismiss.
                        Text("好")
                    }
                },
                title = {
                    Text(
                        "检查更新失败",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                text = {
                    Text(
                        state.message,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
            )
    }
}
