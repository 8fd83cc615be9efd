/*
 * The start command's launcher (README): launches an activity of the manifest under Robolectric as
 * Android would (MainActivity from the launcher intent, or -Dactivity=<name>), with the campus server
 * stand-in running, then prints the screen's text and writes target/screen.png. Not a test: the
 * default test run doesn't pick it up (its name matches no test pattern).
 */
package start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.CampusTestRunner

@RunWith(CampusTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // -Dlogin=<student number>:<password> logs in through the app's own password login first.
        System.getProperty("login")?.takeIf { ':' in it }?.let { login ->
            val result = kotlinx.coroutines.runBlocking {
                com.sellevex.idutmaterial.data.WhistleAuth.login(app, login.substringBefore(':'), login.substringAfter(':'), "")
            }
            println("login: $result")
        }
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        val intent = if (name == "MainActivity") {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
                .let { app.packageManager.resolveActivity(it, 0)!!.activityInfo }
                .let { Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(it.packageName, it.name) }
        } else {
            Intent().setClassName(app.packageName, "${app.packageName}.$name")
        }
        // -Dextra=<name>=<value> hands the activity a string extra (web.WebActivity needs extra_url).
        System.getProperty("extra")?.takeIf { '=' in it }?.let { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        // Frames come only as the clock moves, so that a screen that opens on a spinner settles too.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // The screens load on background threads: let them answer, then settle the main looper.
        repeat(30) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Robolectric lays Compose out only as it draws: draw before the text is read.
        root.draw(Canvas(bitmap))
        val lines = mutableListOf<String>()
        collect(root, lines)
        println("==== ${cls.simpleName} ====")
        lines.forEach(::println)
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("==== wrote target/screen.png ====")
    }

    private fun collect(view: View, out: MutableList<String>) {
        if (view is RootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.isNotBlank()) out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotBlank()) out += "[${it.text}]" }
        node.children.forEach { collect(it, out) }
    }
}
