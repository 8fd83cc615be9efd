/*
 * Persists the user's ordered list of home shortcut IDs as one comma-joined string in private
 * preferences, and falls back to the catalog's quick-access IDs when nothing has been saved.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.content.SharedPreferences

object HomeShortcutStore {
    private const val PREFS = "home_shortcuts"
    private const val KEY_IDS = "ids"

    fun defaultIds(): List<String> =
        ModuleCatalog.quickAccess.map { it.id }

    fun load(context: Context): List<String> {
        // Defaults apply only when the key is absent; a saved empty list reads back as an empty
        // list, not as the defaults.
        val raw = prefs(context).getString(KEY_IDS, null) ?: return defaultIds()
        return raw.split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    fun save(context: Context, ids: List<String>) {
        prefs(context).edit()
            .putString(KEY_IDS, ids.distinct().joinToString(","))
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
