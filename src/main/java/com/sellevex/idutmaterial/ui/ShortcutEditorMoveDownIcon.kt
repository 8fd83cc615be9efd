/*
 * Provides an icon-only composable that draws a downward arrow, and screen readers announce its
 * content description "下移" ("move down").
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal val ShortcutEditorMoveDownIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "下移")
}
