/*
 * Supplies the text for the control that restores the shortcuts' default order, as content for a
 * slot inside a Row.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ShortcutEditorResetLabel {
    /**
     * Text-only content for the restore-default-order control.
     */
    @JvmField
    val content: @Composable (RowScope.() -> Unit) = {
        Text("恢复默认顺序")
    }
}
