/*
 * Runs the app start once through AppTest's startApp, which also unlocks it. It then prints every
 * text on the screen and saves a PNG of the window. NATIVE graphics mode makes Robolectric draw
 * real pixels into the bitmap.
 */
package com.velnoto.fortikey

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: surefire leaves it out unless it is named with -Dtest=StartApp.
 * AppTest launches MainActivity with the keystore stand-in and passes the device lock; this prints the
 * texts of the screen that shows and writes a PNG of it to target/fortikey-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        // An empty substring matches every node that has text. The unmerged tree keeps each text
        // node's strings separate instead of folding them into their parents.
        compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("screen: $it") }
        val png = File("target/fortikey-start.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality value 100 has no effect on the output.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${png.absolutePath}")
    }
}
