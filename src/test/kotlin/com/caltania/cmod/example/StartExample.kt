/*
 * Builds MainActivity on a 400x800 dp portrait mdpi screen and writes its decor view to
 * target/screenshots/main.png.
 */
package com.caltania.cmod.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.caltania.cmod.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The host's part of a start: creates MainActivity, lets it settle and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // idle runs only the work already queued on the paused main looper and does not move its
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        // The same file is overwritten on every run, and the quality argument has no effect for
        // PNG.
        File("target/screenshots/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
