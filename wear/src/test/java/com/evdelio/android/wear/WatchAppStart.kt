/*
 * Starts the splash activity under Robolectric on a small round watch configuration and lets the
 * main looper run its queued work. It then walks the window's view tree depth first to print every
 * visible text, and has the decor view draw itself into a bitmap of its laid-out size, saved as a
 * PNG.
 */
package com.evdelio.android.wear

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdelio.android.wear.ui.SplashActivity
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the watch app as Android does on a round watch: the application, then the launcher
 * activity. Nothing plays the data layer's part, so no phone answers, as on a watch without its
 * phone. Prints the texts of the screen and writes a picture of it to target/watch-start.png. The
 * host's part only, run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-round-watch-hdpi")
class WatchAppStart {

    @Test
    fun start() {
        val screen = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs the tasks queued on the main thread during setup, so what they change is on screen
        // before it is printed and drawn.
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: " + screen.javaClass.simpleName)
        val root = screen.window.decorView
        printTexts(root)
        // createBitmap throws IllegalArgumentException if the decor view has not been laid out to
        // a non-zero width and height.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws FileNotFoundException.
        val file = File("target/watch-start.png")
        FileOutputStream(file).use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: " + file.absolutePath)
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) {
            println("  " + view.javaClass.simpleName + ": " + view.text)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
