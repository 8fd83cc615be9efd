/*
 * Keeps user-added official service entries as one JSON array string in private SharedPreferences
 * and turns them into CampusModule items. add converts an OfficialAppEntry under an id from idFor,
 * and remove drops an entry by id. Both read the full list through load, change it in memory, then
 * rewrite the whole list through save. load rebuilds category, icon and note each time, since they
 * are never stored.
 */
package com.sellevex.idutmaterial.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Language
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 原版服务入口的本地存储；条目以 CampusModule 的结构保存。 */
object OfficialServiceStore {
    /**
     * The preference file and the single key whose value holds the whole JSON array of saved
     * entries.
     */
    private const val PREFS = "official_service_entries"
    private const val KEY_ENTRIES = "entries"

    /**
     * Any parse error yields an empty list rather than throwing.
     */
    fun load(context: Context): List<CampusModule> = runCatching {
        // A missing key returns an empty list at once, before any JSON parsing.
        val array = JSONArray(prefs(context).getString(KEY_ENTRIES, null) ?: return emptyList())
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id").trim()
            val name = item.optString("name").trim()
            val url = item.optString("url").trim()
            // Items with a blank id or name, or a url not starting with http (https also passes),
            // are skipped, so a later add or remove rewrites the list without them.
            if (id.isBlank() || name.isBlank() || !url.startsWith("http")) return@mapNotNull null
            CampusModule(
                id = id,
                name = name,
                description = item.optString("description").ifBlank { "原版服务入口" },
                url = url,
                category = ModuleCategory.CAMPUS,
                icon = fallbackIcon(item.optString("type")),
                note = "原版",
                iconUrl = item.optString("icon_url").takeIf { it.isNotBlank() },
                officialType = item.optString("type").takeIf { it.isNotBlank() },
                officialAppId = item.optString("app_id").takeIf { it.isNotBlank() },
                isOfficial = true
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Each call parses the stored JSON again.
     */
    fun addedIds(context: Context): Set<String> = load(context).map { it.id }.toSet()

    /**
     * Returns false without writing when no entry has this id.
     */
    fun remove(context: Context, id: String): Boolean {
        val entries = load(context)
        if (entries.none { it.id == id }) return false
        save(context, entries.filterNot { it.id == id })
        return true
    }

    /**
     * Returns false for a non-http url or when the derived id is already saved, so adding the same
     * app twice leaves storage unchanged.
     */
    fun add(context: Context, entry: OfficialAppEntry): Boolean {
        val url = entry.url.trim()
        if (!url.startsWith("http")) return false
        val entries = load(context)
        val id = idFor(entry)
        if (entries.any { it.id == id }) return false
        save(
            context,
            entries + CampusModule(
                id = id,
                name = entry.name,
                description = entry.description.ifBlank { "原版服务入口" },
                url = url,
                category = ModuleCategory.CAMPUS,
                icon = fallbackIcon(entry.type),
                note = "原版",
                iconUrl = entry.icon,
                officialType = entry.type.takeIf { it.isNotBlank() },
                officialAppId = entry.appId.takeIf { it.isNotBlank() },
                isOfficial = true
            )
        )
        return true
    }

    /**
     * The same seed always gives the same name-based UUID, so the id can show which catalog
     * entries are already added.
     */
    fun idFor(entry: OfficialAppEntry): String {
        // The seed falls back from appId to url to name; for example, a blank appId with a
        // non-blank url seeds from the url.
        val seed = entry.appId.ifBlank { entry.url }.ifBlank { entry.name }
        val uuid = UUID.nameUUIDFromBytes(seed.toByteArray(Charsets.UTF_8))
        return "official_$uuid"
    }

    /**
     * When officialType, officialAppId or iconUrl is null, its key is left out, and load reads it
     * back as empty and turns it into null.
     */
    private fun save(context: Context, modules: List<CampusModule>) {
        val array = JSONArray()
        modules.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("description", it.description)
                    .put("url", it.url)
                    .put("type", it.officialType)
                    .put("app_id", it.officialAppId)
                    .put("icon_url", it.iconUrl)
            )
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following load sees the change.
        prefs(context).edit().putString(KEY_ENTRIES, array.toString()).apply()
    }

    /**
     * Only a type equal to native, in any letter case, gets the apps icon; a blank or any other
     * type gets the web icon.
     */
    private fun fallbackIcon(type: String): ImageVector =
        if (type.equals("native", ignoreCase = true)) Icons.Outlined.Apps else Icons.Outlined.Language

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
