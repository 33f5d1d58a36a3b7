/*
 * Tests the file manager both through its Compose screen and by calling its controller's callbacks
 * with no UI. Each test instance builds MainActivity, a container whose drive_c holds Games and
 * Saves, and a FileManagerController whose drive list returns one drive rooted at drive_c. The
 * init block writes Games/game.exe and opens the controller before any test runs, so state.model
 * is already filled. FileManagerViewState is what the controller updates and the tests read, and
 * action clicks a file and then a label in its menu.
 */
package com.caltania.cmod.ui.filemanager

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.caltania.cmod.ComposeScreen
import com.caltania.cmod.findView
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.container.Container
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class FileManagerTest {
    private val screen = ComposeScreen(pausedFrames = true)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val container = File(activity.filesDir, "containers/1")
    /**
     * The Games and Saves folders are made while the field is built, before init writes into
     * Games.
     */
    private val driveC = File(container, ".wine/drive_c").apply { File(this, "Games").mkdirs(); File(this, "Saves").mkdirs() }
    private val desktop = File(driveC, "users/xuser/Desktop")
    private val state = FileManagerViewState()
    /**
     * The drive list lambda returns the single drive on every call; the second lambda ignores both
     * of its arguments.
     */
    private val controller = FileManagerController(activity, state, {
        listOf(FileManagerController.Drive("1:C:", "Test C:", "Drive C:", driveC, FileManagerIcon.SYSTEM_DRIVE, "C:", desktop))
    }) { _, _ -> }

    init {
        File(driveC, "Games/game.exe").writeText("MZ")
        controller.open()
    }

    @Test
    fun browseCopyRenameCutDeleteAddAndRun() = with(screen) {
        // The container is saved with the name "Desktop", which is why its drive shows as "Desktop
        // C:".
        Container(1, container).apply { name = "Desktop"; saveData() }
        activity.navigateToMainDestination(R.id.main_menu_file_manager)
        settle()
        click(activity.getString(R.string.drives))
        click("Desktop C:")
        click("Games")
        shot(activity.window.decorView, "file-manager")
        action("game.exe", "Copy")
        click("Up one folder")
        click("Saves")
        click("Paste")
        action("game.exe", "Rename")
        // Renaming goes through an AlertDialog of views, not Compose, so it is found with
        // ShadowDialog and its EditText is set directly.
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        rename.window!!.decorView.findView<EditText>()!!.setText("copy.exe")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(File(driveC, "Saves/copy.exe").isFile)
        // Cut and paste into drive_c moves the copy: the file leaves Saves, and the remove step
        // then deletes it from drive_c.
        action("copy.exe", "Cut")
        click("Up one folder")
        click("Paste")
        assertFalse(File(driveC, "Saves/copy.exe").exists())
        action("copy.exe", "Remove")
        // The second "Remove" is the confirmation.
        click("Remove")
        assertFalse(File(driveC, "copy.exe").exists())
        click("Games")
        action("game.exe", "Add as game")
        // Line three of the entry is its Exec line; each run of eight backslashes in the source is
        // four backslash characters in the compared line.
        assertEquals("Exec=wine C:\\\\\\\\Games\\\\\\\\game.exe", File(desktop, "game.desktop").readLines()[2])
        action("game.exe", "Run")
        // Run starts XServerDisplayActivity with container 1 and the full path of the exe.
        val run = shadowOf(activity).nextStartedActivity
        assertEquals(XServerDisplayActivity::class.java.name, run.component!!.className)
        assertEquals(1, run.getIntExtra("container_id", 0))
        assertEquals(File(driveC, "Games/game.exe").path, run.getStringExtra("exec_path"))
    }

    @Test
    fun pastingBesideTheOriginalKeepsBothAndUpStopsAtTheDriveRoot() {
        val callbacks = controller.createCallbacks()
        // Going up from the drive root leaves the current path at the root.
        callbacks.onUpDir()
        assertEquals(driveC.path, state.model!!.currentPath)
        callbacks.onOpenDirectory(File(driveC, "Games").path)
        callbacks.onCopyFile(File(driveC, "Games/game.exe").path)
        callbacks.onPasteClick()
        // Pasting next to the original keeps both, giving the copy the name "game (2).exe".
        assertEquals(listOf("game (2).exe", "game.exe"), state.model!!.entries.map { it.name })
    }

    @Test
    fun aFolderIsNotPastedIntoItself() {
        val callbacks = controller.createCallbacks()
        // Games is copied and then pasted inside itself; the folder still holds only game.exe.
        callbacks.onCopyFile(File(driveC, "Games").path)
        callbacks.onOpenDirectory(File(driveC, "Games").path)
        callbacks.onPasteClick()
        assertEquals(listOf("game.exe"), state.model!!.entries.map { it.name })
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land-mdpi")
    fun inLandscapeTheBarsStayHidden() {
        // The file manager host is added straight into the fragment container, without navigating.
        activity.requireViewById<FrameLayout>(R.id.FLFragmentContainer).addView(FileManagerFragmentHost.create(activity, controller, state))
        screen.settle()
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.BottomNavigationView).visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.Toolbar).visibility)
    }

    private fun action(file: String, label: String) {
        screen.click(file)
        screen.click(label)
    }
}
