/*
 * Persists one sports session and a monitoring flag in private SharedPreferences. save writes the
 * token, user id and API base, and get rebuilds a SportsSession only when the token and base are
 * both present. clear drops those three keys but keeps the monitoring flag.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.content.SharedPreferences

object SportsSessionStore {
    private const val PREFS = "sports_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_API_BASE = "api_base"
    private const val KEY_MONITORING = "monitoring"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(context: Context): SportsSession? {
        // A missing or blank token means no session, whatever else is stored.
        val token = prefs(context).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null
        return SportsSession(
            token = token,
            userId = prefs(context).getString(KEY_USER_ID, null).orEmpty(),
            apiBase = prefs(context).getString(KEY_API_BASE, null)
                ?.takeIf { it.isNotBlank() }
                ?.trimEnd('/')
                ?.plus("/")
                ?: return null,
        )
    }

    fun save(context: Context, token: String, userId: String, apiBase: String) {
        // Blank input is ignored silently, which leaves any earlier session intact.
        if (token.isBlank() || apiBase.isBlank()) return
        prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_API_BASE, apiBase.trimEnd('/') + "/")
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_API_BASE)
            .apply()
    }

    /**
     * Defaults to false when the flag was never set.
     */
    fun isMonitoring(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MONITORING, false)

    fun setMonitoring(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_MONITORING, enabled).apply()
    }
}
