/*
 * Zero-argument callback that passes its captured module to onRemoveOfficial when invoked.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.CampusModule

internal class RemoveOfficialAction(
    private val onRemoveOfficial: (CampusModule) -> Unit,
    private val module: CampusModule
) : () -> Unit {
    override fun invoke() {
        onRemoveOfficial(module)
    }
}
