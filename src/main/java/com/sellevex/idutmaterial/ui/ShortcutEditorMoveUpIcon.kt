/*
 * Provides an icon-only composable that draws an upward arrow, and screen readers announce its
 * content description "上移" ("move up").
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal val ShortcutEditorMoveUpIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.KeyboardArrowUp, contentDescription = "上移")
}
