/*
 * Shows the debug-mode switch as a ToggleRow whose checked state comes from debugMode. Its change
 * handler is a DebugModeChange, so the shared state and Diagnostics are updated together.
 */
package com.sellevex.idutmaterial.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DebugModeCard(
    debugMode: MutableState<Boolean>,
    context: Context
) {
    ToggleRow(
        icon = Icons.Outlined.BugReport,
        title = "调试模式",
        subtitle = "打开后每个页面右下角出现「复制诊断」按钮，重新进入页面生效",
        checked = debugMode.value,
        onCheckedChange = DebugModeChange(context, debugMode)
    )
}
