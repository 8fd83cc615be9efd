/*
 * Renders the module at a list index as an EntryRow, with an open action and a remove action for
 * official modules only.
 */
package com.sellevex.idutmaterial.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sellevex.idutmaterial.data.CampusModule

internal class ModuleItemContent(
    private val items: List<CampusModule>,
    private val onOpenModule: (CampusModule) -> Unit,
    private val onRemoveOfficial: (CampusModule) -> Unit
) {
    @Composable
    fun LazyItemScope.ModuleItemContent(index: Int) {
        val module = items[index]
        EntryRow(
            module = module,
            onOpen = remember(onOpenModule, module) {
                OpenModuleAction(onOpenModule, module)
            },
            onRemoveOfficial = if (module.isOfficial) {
                remember(onRemoveOfficial, module) {
                    RemoveOfficialAction(onRemoveOfficial, module)
                }
            } else {
                // Non-official modules pass null, so EntryRow gets no remove action.
                null
            }
        )
    }
}
