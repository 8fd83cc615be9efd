/*
 * Supplies the note shown when every entry from the service list is already on the home screen.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal object ShortcutEditorNothingToAddText {
    /**
     * Only vertical padding is used, so the note adds no horizontal inset. The bodySmall style
     * makes it quieter than the empty-state message.
     */
    @JvmField
    val content: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "服务列表里的入口都已经在首页了。",
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
