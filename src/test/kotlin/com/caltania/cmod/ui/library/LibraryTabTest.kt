package com.caltania.cmod.ui.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import com.caltania.cmod.ComposeScreen
import com.caltania.cmod.MainActivity
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.container.Container
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.core.GameSaveManager
import com.caltania.cmod.resetComposeDispatcher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
class LibraryTabTest {
    init { resetComposeDispatcher() }
    private val screen = ComposeScreen(pausedFrames = true)
    private val files = RuntimeEnvironment.getApplication().filesDir

    private fun game(id: Int, container: String, name: String): File {
        val root = Container(id, File(files, "containers/$id")).apply { this.name = container; saveData() }
        return File(root.desktopDir, "$name.desktop").apply { parentFile!!.mkdirs(); writeText("[Desktop Entry]\nName=$name\nExec=wine C:\\\\$name.exe\nType=Application\n") }
    }

    @Test
    fun listsFiltersOpensRunsAndKeepsTheSelection() = with(screen) {
        game(1, "Desktop A", "Alpha")
        val beta = game(2, "Desktop B", "Beta")
        val gogDir = File(files, "containers/1/.wine/drive_c/GOG Games/Ludashi-1207658924").apply { mkdirs() }
        File(files, "gog-installed/1207658924.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"id":"1207658924","title":"Gog Game","path":"${gogDir.path}","container":1}""")
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        node("Alpha"); node("Desktop A")
        val pager = roots.flatMap { root -> generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }
            .first { SemanticsActions.PageRight in it.config }
        pager.config[SemanticsActions.PageRight].action!!(); settle()
        node("Beta"); node("Desktop B")
        shot(activity.window.decorView, "library")
        click("Open")
        click("Add to favorites")
        shot(activity.window.decorView, "library-game")
        click("Play")
        val run = shadowOf(activity).nextStartedActivity
        assertEquals(XServerDisplayActivity::class.java.name, run.component!!.className)
        assertEquals(beta.path, run.getStringExtra("shortcut_path"))
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        click("Favorites")
        assertTrue(runCatching { node("Alpha") }.isFailure)
        node("Beta")
        click("All"); click("Shortcuts")
        node("Gog Game"); node("GOG · Installed")
        activity.finish()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        node("Beta")
        shot(activity.window.decorView, "library-relaunched")
    }

    @Test
    fun aGamePageBacksUpSavesEditsSettingsThroughPresetsAndRemovesOnConfirm() = with(screen) {
        val file = game(1, "Desktop A", "Alpha")
        val shortcut = Shortcut(Container(1, File(files, "containers/1")), file)
        val save = File(files, "containers/1/.wine/drive_c/users/xuser/Saved Games/Alpha/slot1.sav").apply { parentFile!!.mkdirs(); writeText("level 3") }
        val preset = File(files, "preset.desktop")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun answer() = shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(preset)))
        settle()
        click("Open")
        click("Saves")
        click("Backup"); settle()
        shot(activity.window.decorView, "library-saves")
        assertTrue(GameSaveManager.getLatestBackup(shortcut)!!.name.endsWith(".zip"))
        save.writeText("level 1")
        click("Restore latest"); settle()
        assertEquals("level 3", save.readText())
        click("Close")
        click("Configure")
        click("DXVK / VKD3D")
        setText("dxwrapper", "dxvk")
        shot(activity.window.decorView, "library-shortcut-settings")
        click("Presets"); click("Export"); answer(); settle()
        assertTrue(preset.readText().contains("\ndxwrapper=dxvk\n"))
        setText("dxvk", "wined3d")
        click("Presets"); click("Import preset"); answer(); settle()
        click("Apply")
        assertTrue(file.readText().contains("dxwrapper=dxvk"))
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        click("Remove")
        shot(activity.window.decorView, "library-confirm")
        click("Cancel")
        assertTrue(file.exists())
        click("Remove"); click("Remove"); settle()
        assertFalse(file.exists())
    }
}
