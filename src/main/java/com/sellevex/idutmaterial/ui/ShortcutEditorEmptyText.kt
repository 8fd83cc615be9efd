/*
 * Supplies the empty-state message for when no common services have been added yet, pointing the
 * user to the service list below.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal object ShortcutEditorEmptyText {
    /**
     * There is no receiver scope, so this fits Surface's plain content slot;
     * ShortcutEditorEmptyCard passes it there, and the 16 dp padding keeps the text off the card's
     * edges.
     */
    @JvmField
    val content: @Composable (() -> Unit) = {
        Text(
            text = "还没有添加常用服务，可以在下面从服务列表里挑。",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
