/*
 * Drives XServerDisplayActivity under Robolectric on an 800x400 dp landscape mdpi screen and saves
 * PNGs of its in-game sidebar. runContainer builds the launch intent, lets the main looper run and
 * presses Back. It then finds the sidebar's Compose root and clicks each section in turn, calling
 * screenshot after each click, so every file captures the state the click before it left.
 */
package com.caltania.cmod.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import com.caltania.cmod.R
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.click
import com.caltania.cmod.composeRoot
import com.caltania.cmod.idle
import com.caltania.cmod.resetComposeDispatcher
import com.caltania.cmod.runContainerIntent
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of running a container: writes container 1 on disk, starts
 * XServerDisplayActivity with its container_id, opens the sidebar (Back) and saves a screenshot
 * of each section to target/screenshots/display-*.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
class DisplayExample {
    @Test
    fun runContainer() {
        resetComposeDispatcher()
        val intent = runContainerIntent(RuntimeEnvironment.getApplication(), 1, "Desktop")
        Robolectric.buildActivity(XServerDisplayActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            // The main looper is paused under Robolectric, so idleFor moves its clock forward two
            // seconds and runs any delayed work due in that span before Back is pressed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
            // The !! makes the test fail at once if the sidebar view holds no Compose root.
            val sidebar = activity.findViewById<ViewGroup>(R.id.IngameSidebarRoot).composeRoot()!!
            screenshot(activity, "display-hud")
            for (section in listOf("Rendering", "Screen", "Input", "Task manager")) {
                sidebar.click(section)
                // The section label becomes the file name: for example, Task manager gives
                // display-task-manager.png.
                screenshot(activity, "display-" + section.lowercase().replace(' ', '-'))
            }
        }
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // Bitmap.createBitmap throws for a zero width or height, so this must run after the decor
        // view has been laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Paths are relative to the test's working directory, and mkdirs returns false for a
        // folder that already exists, which is ignored here.
        File("target/screenshots").mkdirs()
        // PNG is lossless, so the quality value 100 has no effect, and use closes the stream even
        // if compress throws.
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
