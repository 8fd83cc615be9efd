/*
 * Holds one module category and, as a lazy-list item, shows its label through SectionTitle.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.sellevex.idutmaterial.data.ModuleCategory

internal class CategoryHeaderItem(
    private val category: ModuleCategory
) {
    @Composable
    fun LazyItemScope.CategoryHeaderItem() {
        SectionTitle(category.label)
    }
}
