package ru.valrevia.dengi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The host's part of a start, as a phone's launcher does it: finds the MAIN/LAUNCHER activity in
 * the manifest, starts it, lets it draw, prints the texts on its screen and saves a PNG of the
 * window to target/zapusk.png. Run: see README ("Start the app").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Zapusk {
    @Test
    fun zapusk() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val klass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(klass, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val root = activity.window.decorView
        println("— Screen of ${klass.simpleName} —")
        teksty(root).forEach { println(it) }

        val w = root.width.coerceAtLeast(1); val h = root.height.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File(System.getProperty("zapusk.png", "target/zapusk.png"))
        png.parentFile?.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("— PNG: ${png.absolutePath} (${w}x$h) —")
    }

    companion object {
        /** Тексты окна: и Compose, и обычных TextView (их, например, показывает виджет). */
        internal fun teksty(v: View): List<String> = when {
            v is ViewRootForTest -> uzly(v.semanticsOwner.unmergedRootSemanticsNode)
            v is ViewGroup -> (0 until v.childCount).flatMap { teksty(v.getChildAt(it)) }
            v is android.widget.TextView -> listOf(v.text.toString())
            else -> emptyList()
        }

        private fun uzly(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
                n.children.flatMap { uzly(it) }
    }
}
