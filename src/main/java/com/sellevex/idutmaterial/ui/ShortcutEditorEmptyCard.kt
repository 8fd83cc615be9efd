package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal object ShortcutEditorEmptyCard {
    /**
     * Rounded, faintly tinted card around the empty-state text. It reuses ShortcutEditorEmptyText
     * as content, so changing that text changes this card too.
     */
    @JvmField
    val content: @Composable (LazyItemScope.() -> Unit) = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.28f),
            content = ShortcutEditorEmptyText.content,
        )
    }
}
