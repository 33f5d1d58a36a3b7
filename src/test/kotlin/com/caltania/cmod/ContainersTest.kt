/*
 * Robolectric UI tests of MainActivity's containers tab. Each test writes its containers to the
 * app's files directory before opening the tab through the bottom navigation. It then works the
 * Compose list by semantics clicks and checks files on disk, toasts, dialogs and the activity
 * started. Screenshots go to target/screenshots.
 */
package com.caltania.cmod

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.ui.containers.ContainerStorageDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics lets draw() render real pixels for the screenshots. The qualifiers give a
 * 1100x900 dp landscape screen at mdpi, where one dp is one pixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1100dp-h900dp-land-mdpi")
class ContainersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before any activity composes, so the Compose dispatcher uses this test's Choreographer.
     */
    @Before
    fun setUp() = resetComposeDispatcher()

    private fun openTab(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the item switches the fragment container to the containers tab.
        activity.requireViewById<BottomNavigationView>(R.id.BottomNavigationView).selectedItemId = R.id.bottom_nav_containers
        settle(activity)
        return activity
    }

    /**
     * The Compose root inside the fragment container; the !! fails the test if the tab has none.
     */
    private fun root(activity: MainActivity): ViewRootForTest = activity.requireViewById<View>(R.id.FLFragmentContainer).composeRoot()!!

    /** Idles until the condition holds (the list work runs on worker threads). */
    private fun settle(activity: MainActivity, until: () -> Boolean = { true }) {
        // Up to 50 rounds of a 100 ms looper idle, a draw and a 20 ms sleep; after that the test
        // fails.
        repeat(50) {
            idle()
            // Drawing the decor view makes Compose measure and lay out, so newly loaded items get
            // semantics nodes.
            activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
            if (until()) return
            Thread.sleep(20)
        }
        error("condition not met")
    }

    @Test
    fun listShowsAContainerAndRunsIt() {
        // Written before the activity opens, so the list finds container 1 on first load.
        runContainerIntent(app, 1, "Desktop")
        val activity = openTab()
        val list = root(activity)
        assertTrue(list.hasText("Desktop"))
        assertTrue(list.hasText(File(app.filesDir, "containers/1").path))
        shot(activity.window.decorView, "containers")
        list.click("Run")
        // The default of 0 for the extra makes a missing container_id fail the check.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(XServerDisplayActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("container_id", 0))
    }

    @Test
    fun duplicateThenRemoveWithCancelFirst() {
        runContainerIntent(app, 1, "Desktop")
        val activity = openTab()
        root(activity).click("Duplicate")
        // Duplication runs off the main thread, so this waits for the copy's name to appear.
        settle(activity) { root(activity).hasText("Desktop (copy)") }
        assertEquals("Container duplicated", ShadowToast.getTextOfLatestToast())
        root(activity).click("Remove")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Cancelling the dialog leaves the container directory on disk.
        assertTrue(File(app.filesDir, "containers/1").exists())
        root(activity).click("Remove")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // hasText compares whole texts, so "Desktop (copy)" does not count and this waits until
        // the original's row is gone.
        settle(activity) { !root(activity).hasText("Desktop") }
        assertFalse(File(app.filesDir, "containers/1").exists())
        assertEquals("Container removed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storageDialogMeasuresTheContainer() {
        runContainerIntent(app, 1, "Desktop")
        File(app.filesDir, "containers/1/.wine/drive_c").mkdirs()
        // The assertion below expects these 2,000,000 bytes to read as 2.00 MB.
        File(app.filesDir, "containers/1/.wine/drive_c/game.bin").writeBytes(ByteArray(2_000_000))
        val activity = openTab()
        root(activity).click("Storage")
        // The dialog is a tagged view under the content frame with its own Compose root, so it is
        // searched apart from the list.
        val overlay = activity.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<View>(ContainerStorageDialog.VIEW_TAG).composeRoot()!!
        settle(activity) { overlay.hasText("Drive C:") }
        assertTrue(overlay.hasText("2.00 MB"))
        shot(activity.window.decorView, "container-storage")
    }

    @Test
    fun createWithTheEditorThenEditIt() {
        // Creates the wine-9.0 directory that the Runtime choice picks below.
        File(app.filesDir, "imagefs/opt/wine-9.0").mkdirs()
        val activity = openTab()
        root(activity).click("Add")
        settle(activity)
        val editor = root(activity)
        // The button counts as enabled when its node carries no Disabled property.
        fun createEnabled() = node(editor, "Create container").config.getOrNull(SemanticsProperties.Disabled) == null
        assertFalse(createEnabled()) // no runtime chosen yet
        // The name is typed through the SetText action of the node whose text is "Container".
        node(editor, "Container").config[SemanticsActions.SetText].action!!(AnnotatedString("Games"))
        editor.click("Runtime")
        editor.click("wine-9.0")
        editor.click("Renderer")
        editor.click("EGL")
        assertTrue(createEnabled())
        shot(activity.window.decorView, "container-editor")
        editor.click("Graphics")
        editor.click("Audio driver")
        editor.click("pulseaudio")
        editor.click("Save")
        assertEquals("Container settings saved", ShadowToast.getTextOfLatestToast())
        shot(activity.window.decorView, "container-editor-graphics")
        editor.click("Advanced")
        settle(activity)
        editor.click("Startup & Input")
        editor.click("Exclusive input")
        settle(activity)
        shot(activity.window.decorView, "container-editor-advanced")
        editor.click("Create container")
        settle(activity) { root(activity).hasText("Games") }
        // The subtitle joins runtime, resolution and renderer with "  ·  "; 1280x720 is never set
        // in this test.
        assertTrue(root(activity).hasText("wine-9.0  ·  1280x720  ·  EGL"))
        val created = ContainerManager(app).containers.single()
        assertEquals("pulseaudio", created.audioDriver)
        // The Exclusive input switch is stored as the extra "exclusiveXInput" with the value "1".
        assertEquals("1", created.getExtra("exclusiveXInput"))
        root(activity).click("Edit")
        settle(activity)
        // In the editor, the name field now shows "Games", so that text finds it.
        node(root(activity), "Games").config[SemanticsActions.SetText].action!!(AnnotatedString("Games 2"))
        root(activity).click("Advanced")
        settle(activity)
        root(activity).click("Components")
        root(activity).click("Windows Components")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        // Back leaves the editor with no Save click, and the list must still show the rename.
        activity.onBackPressedDispatcher.onBackPressed()
        settle(activity) { root(activity).hasText("Games 2") }
    }

    /**
     * Searches the merged tree for the first node whose text or editable text equals the label;
     * content descriptions are not checked. first throws when nothing matches.
     */
    private fun node(root: ViewRootForTest, label: String): SemanticsNode {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(root.semanticsOwner.rootSemanticsNode).first { node ->
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).any { it.text == label }
        }
    }

    /**
     * The file path is relative to the working directory, and a rerun overwrites a screenshot of
     * the same name.
     */
    private fun shot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
