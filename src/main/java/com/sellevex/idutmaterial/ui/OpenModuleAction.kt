/*
 * Zero-argument callback that hands its captured module to onOpenModule when invoked.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.CampusModule

internal class OpenModuleAction(
    private val onOpenModule: (CampusModule) -> Unit,
    private val module: CampusModule
) : () -> Unit {
    override fun invoke() {
        onOpenModule(module)
    }
}
