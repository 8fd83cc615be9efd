/*
 * Checks DebugOverlay.attach on plain Activities built by Robolectric. While Diagnostics is off,
 * attach adds no "诊断" button. Once Diagnostics is enabled and a line has been logged, attach adds
 * a button that copies a text report to the clipboard. That report is checked for its heading, the
 * page section and the logged line. attach is called twice on the same page before the button is
 * clicked.
 */
package com.sellevex.idutmaterial

import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sellevex.idutmaterial.data.DebugOverlay
import com.sellevex.idutmaterial.data.Diagnostics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.CampusTestRunner

@RunWith(CampusTestRunner::class)
class DebugOverlayTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Searches the view tree depth-first from the decor view for a TextView whose text is exactly
     * "诊断", and returns the first match or null.
     */
    private fun button(activity: Activity): TextView? {
        fun find(v: View): TextView? = when {
            v is TextView && v.text == "诊断" -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)
    }

    // IDUTApp attaches the overlay to every page it sees; the button only exists in debug mode.
    @Test
    fun copyButtonPutsTheDiagnosticsReportOnTheClipboard() {
        val off = Robolectric.buildActivity(Activity::class.java).setup().get()
        DebugOverlay.attach(off)
        assertNull(button(off))

        // Diagnostics is enabled and a line is logged before the page is built, so the page gets
        // the button and the report contains that line.
        Diagnostics.setEnabled(app, true)
        Diagnostics.log(app, "消息同步成功 3 条")
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        DebugOverlay.attach(page)
        DebugOverlay.attach(page)
        button(page)!!.performClick()

        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The single click put exactly one item on the clipboard.
        assertEquals(1, clip.itemCount)
        val report = clip.getItemAt(0).text.toString()
        assertTrue(report, report.startsWith("My大工") && "页面 Activity" in report && "消息同步成功 3 条" in report)
    }
}
