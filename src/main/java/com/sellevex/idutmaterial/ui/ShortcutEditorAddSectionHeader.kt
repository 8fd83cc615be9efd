/*
 * Supplies the list item that opens the section for adding entries from the service list, titled
 * "从服务添加" (add from services).
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal object ShortcutEditorAddSectionHeader {
    /**
     * A half-transparent outlineVariant divider with 6 dp of space above and below separates this
     * section from the items before it, and the shared SectionTitle follows.
     */
    @JvmField
    val content: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(6.dp))
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
        )
        Spacer(Modifier.height(6.dp))
        SectionTitle("从服务添加")
    }
}
