/*
 * Supplies the icon for the action that removes an entry from the home screen.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ShortcutEditorRemoveIcon {
    /**
     * This content holds only the icon, so its content description is the only label a screen
     * reader can announce.
     */
    @JvmField
    val content: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = "从首页移除",
        )
    }
}
