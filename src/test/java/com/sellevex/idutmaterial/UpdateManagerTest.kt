/*
 * Tests UpdateManager's check and download against the ReleaseApi stub, whose tag and reachability
 * the tests change and restore afterwards. check writes its outcome to the shared state flow. A
 * silent check surfaces only an available update, while a manual check also reports no update and
 * errors. After download starts, the test watches the state until it leaves Downloading, then
 * inspects the written file and the installer intent.
 */
package com.sellevex.idutmaterial

import android.content.Intent
import com.sellevex.idutmaterial.data.UpdateManager
import com.sellevex.idutmaterial.data.UpdateUiState
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CampusTestRunner
import stubs.ReleaseApi

@RunWith(CampusTestRunner::class)
class UpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tag = ReleaseApi.tagName

    /**
     * UpdateManager and ReleaseApi are objects whose state outlives each test, so both are put
     * back after every test.
     */
    @After
    fun restore() {
        ReleaseApi.reachable = true
        ReleaseApi.tagName = tag
        UpdateManager.dismiss()
    }

    // The app is 1.7.32 (manifest); the stub's release is newer until the test makes it 1.7.32.
    @Test
    fun manualCheckReportsEveryOutcome_silentOnlyAnUpdate() = runBlocking {
        UpdateManager.check(app, manual = false)
        // The cast fails the test if the silent check did not produce Available.
        val offered = (UpdateManager.state.value as UpdateUiState.Available).info
        // The offered version is the tag without its leading v; for example, "v1.7.32" becomes
        // "1.7.32".
        assertEquals(tag.removePrefix("v"), offered.version)
        assertEquals(ReleaseApi.notes, offered.releaseNotes)

        ReleaseApi.tagName = "v1.7.32"
        // dismiss returns the state to Idle, so the following silent check is not confused with
        // the earlier Available.
        UpdateManager.dismiss()
        UpdateManager.check(app, manual = false)
        // With the same version, a silent check leaves the state Idle.
        assertEquals(UpdateUiState.Idle, UpdateManager.state.value)
        UpdateManager.check(app, manual = true)
        // A manual check reports NoUpdate carrying the installed version.
        assertEquals(UpdateUiState.NoUpdate("1.7.32"), UpdateManager.state.value)

        ReleaseApi.reachable = false
        UpdateManager.dismiss()
        UpdateManager.check(app, manual = false)
        // An unreachable server stays quiet on a silent check, while a manual check turns it into
        // Error.
        assertEquals(UpdateUiState.Idle, UpdateManager.state.value)
        UpdateManager.check(app, manual = true)
        assertTrue(UpdateManager.state.value is UpdateUiState.Error)
    }

    @Test
    fun downloadWritesTheFileWithProgressAndOpensTheInstaller() = runBlocking {
        UpdateManager.check(app, manual = true)
        val info = (UpdateManager.state.value as UpdateUiState.Available).info
        val seen = Collections.synchronizedList(mutableListOf<UpdateUiState>())
        // Unconfined lets the collector run without waiting for a thread, because runBlocking's
        // own thread is held by Thread.sleep in the polling loop below and would never run it.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch { UpdateManager.state.collect { seen += it } }

        UpdateManager.download(app, info)
        val deadline = System.currentTimeMillis() + 30_000
        // download returns before the file is written, so the state is polled every 50 ms for up
        // to 30 seconds.
        while (UpdateManager.state.value is UpdateUiState.Downloading && System.currentTimeMillis() < deadline) Thread.sleep(50)
        watcher.cancel()

        assertEquals(UpdateUiState.Idle, UpdateManager.state.value)
        val percents = seen.filterIsInstance<UpdateUiState.Downloading>().map { it.percent }
        // At least one partial percentage and a final 100 must have been emitted.
        assertTrue(percents.toString(), percents.any { it in 1..99 } && percents.last() == 100)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The provider's "updates" name stands for cacheDir/updates (res/xml/update_paths.xml).
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        // The uri path begins with the provider's updates name, so joining it to cacheDir reaches
        // the written file, given that mapping.
        val written = File(app.cacheDir, install.data!!.path!!).readBytes()
        assertArrayEquals(ReleaseApi.file(), written)
    }
}
