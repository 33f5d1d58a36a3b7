/*
 * Starts XServerDisplayActivity with run intents for containers 1 to 6 and checks the process-wide
 * ContainerSessionGate around each launch. A known container holds a session until Exit or until
 * its controller closes. An unknown id, or a container marked as being edited, finishes the
 * activity without taking a session. The other tests press back to bring up the Compose sidebar
 * and read its chips, its status rows and the HUD switch. They also cover the logs console, the
 * magnifier pan and the title taken from a shortcut. Each test uses its own container id and name,
 * so files and sessions from one test do not meet another's.
 */
package com.caltania.cmod

import android.content.Intent
import android.view.MotionEvent
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.state.ToggleableState
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.widget.CaltaniaHUD
import com.caltania.cmod.widget.NativeX11View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class XServerDisplayActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetComposeDispatcher()

    @Test
    fun containerRunsWithSidebarUntilExit() {
        // setup() takes the activity through create, start and resume, and the session is open by
        // the end.
        val activity = Robolectric.buildActivity(XServerDisplayActivity::class.java, runContainerIntent(app, 1, "Desktop")).setup().get()
        assertTrue(ContainerSessionGate.hasActiveSessions())
        // ALSAComponent installed the asset's files, without the filtered-out layer.
        assertTrue(File(app.filesDir, "imagefs/usr/share/alsa/alsa.conf").length() > 0)
        assertFalse(File(app.filesDir, "imagefs/displayx_layer.so").exists())
        // Back does not leave the activity here: it shows the in-game sidebar that the next lines
        // read.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        val sidebar = activity.findViewById<ViewGroup>(R.id.IngameSidebarRoot).composeRoot()!!
        sidebar.click("Rendering")
        assertTrue(sidebar.hasText("Runtime status"))
        // The second column of the last status row holds the run state; it reads "Running" now and
        // "Pause" after the Pause chip.
        assertEquals("Running", activity.sidebarRuntimeStatusRows.last()[1])
        sidebar.click("Screen")
        sidebar.click("Stretch")
        assertEquals(1, activity.sidebarDisplayMode)
        sidebar.click("Pause")
        assertEquals("Pause", activity.sidebarRuntimeStatusRows.last()[1])
        // Exit both finishes the activity and releases the session, as the next two checks show.
        sidebar.click("Exit")
        assertTrue(activity.isFinishing)
        assertFalse(ContainerSessionGate.hasActiveSessions())
    }

    @Test
    fun sidebarChipsAndHudSwitchShowTheirState() {
        val screen = ComposeScreen()
        val activity = Robolectric.buildActivity(XServerDisplayActivity::class.java, runContainerIntent(app, 6, "Modes")).setup().get()
        activity.onBackPressedDispatcher.onBackPressed()
        screen.settle()
        // Climbs from the labelled text node through its parents to the first node that carries
        // the key, because Selected or ToggleableState can sit on an enclosing chip or switch.
        // first throws when no node on the way has the key.
        fun <T> state(label: String, key: SemanticsPropertyKey<T>) = generateSequence(screen.node(label)) { it.parent }.first { key in it.config }.config[key]
        val display = activity.window.decorView.findView<NativeX11View>()!!
        // Reads a private int field of the display view by reflection, which shows the mode values
        // the view was actually given.
        fun applied(name: String) = NativeX11View::class.java.getDeclaredField(name).apply { isAccessible = true }.getInt(display)
        screen.click("Screen")
        // Trace: Stretch gives stretchMode 1 and filterMode 0, Soft stretch gives 1 and 1, and Fit
        // gives 0 and 0. Fit comes last, so it is checked after a change away from it.
        for ((mode, chip) in listOf(1 to "Stretch", 2 to "Soft stretch", 0 to "Fit")) {
            screen.click(chip)
            assertEquals(mode, activity.sidebarDisplayMode)
            assertEquals(listOf(if (mode == 0) 0 else 1, if (mode == 2) 1 else 0), listOf(applied("stretchMode"), applied("filterMode")))
            // The chip name is the failure message, so a failing chip is named in the report.
            assertEquals(chip, true, state(chip, SemanticsProperties.Selected))
        }
        val hud = { activity.window.decorView.findView<CaltaniaHUD>() != null }
        screen.click("HUD")
        // Opening the HUD section shows the overlay, so it is on before the switch is touched.
        assertTrue(hud())
        // The first click turns the overlay off and the second turns it back on; each time, both
        // the view's presence and the switch's semantics state must agree with it.
        for (on in listOf(false, true)) {
            screen.click("Caltania HUD")
            assertEquals(on, hud())
            assertEquals(ToggleableState(on), state("Caltania HUD", SemanticsProperties.ToggleableState))
        }
    }

    @Test
    fun unknownContainerIsRefused() {
        // Id 42 with no other extras is refused: the activity finishes, a toast is shown, and no
        // session is taken.
        val intent = Intent(app, XServerDisplayActivity::class.java).putExtra("container_id", 42)
        val activity = Robolectric.buildActivity(XServerDisplayActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals("Invalid container", ShadowToast.getTextOfLatestToast())
        assertFalse(ContainerSessionGate.hasActiveSessions())
    }

    @Test
    fun containerBeingEditedDoesNotRun() {
        val intent = runContainerIntent(app, 2, "Edited")
        // edit(2) reserves container 2 for editing, so starting it must fail. The finally block
        // releases the reservation even when an assertion throws.
        assertTrue(ContainerSessionGate.edit(2))
        try {
            val activity = Robolectric.buildActivity(XServerDisplayActivity::class.java, intent).setup().get()
            assertTrue(activity.isFinishing)
            assertFalse(ContainerSessionGate.hasActiveSessions())
        } finally {
            ContainerSessionGate.edited(2)
        }
    }

    @Test
    fun logsButtonOpensTheDebugConsole() {
        Robolectric.buildActivity(XServerDisplayActivity::class.java, runContainerIntent(app, 3, "Logs")).setup().use { controller ->
            val activity = controller.get()
            activity.findViewById<android.view.View>(R.id.main_menu_logs).performClick()
            idle()
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            // The console is added as the last child of the content view.
            val console = content.getChildAt(content.childCount - 1)
            assertTrue(console.composeRoot()!!.hasText("Starting Logs (container 3)"))
            console.composeRoot()!!.click("Close")
            // Close takes the console out of the hierarchy, so it has no parent afterwards.
            assertEquals(null, console.parent)
        }
        // Closing the activity released its session.
        assertFalse(ContainerSessionGate.hasActiveSessions())
    }

    @Test
    fun magnifierPansToKeepThePointerInView() {
        Robolectric.buildActivity(XServerDisplayActivity::class.java, runContainerIntent(app, 4, "Zoom")).setup().use { controller ->
            val activity = controller.get()
            // The display is the first child of the first child of the drawer layout, so this
            // lookup depends on that nesting.
            val display = activity.findViewById<ViewGroup>(R.id.DrawerLayout).getChildAt(0).let { (it as ViewGroup).getChildAt(0) }
            // Zoom alone scales the view but does not shift it; it shifts only once the pointer
            // moves.
            activity.setMagnifierZoom(2f)
            assertEquals(0f, display.translationX)
            // A touch at the bottom-right corner moves the X pointer there; the view pans to it.
            val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, display.width - 1f, display.height - 1f, 0)
            display.dispatchTouchEvent(event)
            assertEquals(2f, display.scaleX)
            // At scale 2 the expected shift is one full width and one full height, within 2
            // pixels, which brings the bottom-right corner into view.
            assertEquals(-display.width.toFloat(), display.translationX, 2f)
            assertEquals(-display.height.toFloat(), display.translationY, 2f)
        }
    }

    @Test
    fun shortcutRunIsNamedAfterItsFile() {
        // The shortcut file is written after the intent is built but before the activity starts,
        // so the launch reads it.
        val desktop = File(app.filesDir, "containers/5/Game.desktop")
        val intent = runContainerIntent(app, 5, "Games").putExtra("shortcut_path", desktop.path)
        desktop.writeText("[Desktop Entry]\nName=Game\n")
        Robolectric.buildActivity(XServerDisplayActivity::class.java, intent).setup().use { controller ->
            assertEquals("Game", controller.get().title)
        }
    }
}
