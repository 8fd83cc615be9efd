package com.sellevex.idutmaterial.web

import com.sellevex.idutmaterial.data.SessionRefresher

internal class SportsWebSessionRefresh(private val activity: SportsWebActivity) {
    /**
     * The returned Result reflects only the skey refresh, including any exception it throws.
     */
    suspend fun run(): Result<Unit> {
        // A failed session refresh is ignored; the skey refresh is attempted regardless.
        runCatching { SessionRefresher.ensure(activity) }
        return runCatching { SessionRefresher.ensureSkey(activity) }
    }
}
