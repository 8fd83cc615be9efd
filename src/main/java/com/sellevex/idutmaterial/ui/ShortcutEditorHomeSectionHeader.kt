/*
 * Supplies the list item titling the section of entries shown on the home screen, through the
 * shared SectionTitle.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ShortcutEditorHomeSectionHeader {
    @JvmField
    val content: @Composable (LazyItemScope.() -> Unit) = {
        SectionTitle("首页显示")
    }
}
