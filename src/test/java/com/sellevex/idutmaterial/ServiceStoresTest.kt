/*
 * Exercises two stores against a Robolectric application context: HomeShortcutStore's ordered list
 * of shortcut ids and OfficialServiceStore's saved official web services. The tests call save then
 * load, and add, load, remove and addedIds in turn, so each assertion sees what the call before it
 * stored.
 */
package com.sellevex.idutmaterial

import android.content.Context
import com.sellevex.idutmaterial.data.HomeShortcutStore
import com.sellevex.idutmaterial.data.ModuleCategory
import com.sellevex.idutmaterial.data.OfficialAppEntry
import com.sellevex.idutmaterial.data.OfficialServiceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the home shortcuts and the services list rest on. */
@RunWith(RobolectricTestRunner::class)
class ServiceStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds an entry that varies only in its id, the display name derived from it and its url;
     * every other field is null or empty.
     */
    private fun entry(appId: String, url: String) =
        OfficialAppEntry(appId, "应用$appId", "web", url, null, null, null, "")

    @Test
    fun shortcutsStartAsDefaultsAndKeepAnEmptyChoice() {
        assertEquals(
            listOf("schedule", "score", "physique", "ecard", "smart_library", "campus_run", "smart_xuegong", "ehall"),
            HomeShortcutStore.load(context),
        )
        // The repeated "ehall" is dropped and the first-seen order is kept, so three ids come back
        // as two.
        HomeShortcutStore.save(context, listOf("ehall", "ecard", "ehall"))
        assertEquals(listOf("ehall", "ecard"), HomeShortcutStore.load(context))
        // Removing every shortcut must not bring the defaults back.
        HomeShortcutStore.save(context, emptyList())
        assertEquals(emptyList<String>(), HomeShortcutStore.load(context))
    }

    @Test
    fun officialServicesAddOnceRemoveOnceAndNeedAWebAddress() {
        // The spaces around the url check that add trims it before saving, as the url assertion
        // below expects.
        val web = entry("900", " https://x.dlut.edu.cn/a ")
        assertTrue(OfficialServiceStore.add(context, web))
        assertFalse(OfficialServiceStore.add(context, web))
        // An entry with an empty url is refused, so the store still holds exactly one entry and
        // single() below succeeds.
        assertFalse(OfficialServiceStore.add(context, entry("901", "")))
        val saved = OfficialServiceStore.load(context).single()
        assertEquals(OfficialServiceStore.idFor(web), saved.id)
        assertEquals("https://x.dlut.edu.cn/a", saved.url)
        assertTrue(saved.isOfficial)
        assertEquals(ModuleCategory.CAMPUS, saved.category)
        // remove reports whether something was removed: true the first time, then false for the
        // same id.
        assertTrue(OfficialServiceStore.remove(context, saved.id))
        assertFalse(OfficialServiceStore.remove(context, saved.id))
        assertEquals(emptySet<String>(), OfficialServiceStore.addedIds(context))
    }
}
