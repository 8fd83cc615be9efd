/*
 * Maps a campus module to its id, used as a key.
 */
package com.sellevex.idutmaterial.ui

import com.sellevex.idutmaterial.data.CampusModule

internal object CampusModuleIdKey : (CampusModule) -> String {
    override fun invoke(module: CampusModule): String = module.id
}
