package com.caltania.cmod.ui.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.caltania.cmod.ComposeScreen
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.container.Container
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.core.GameSaveManager
import com.caltania.cmod.resetComposeDispatcher
import com.caltania.cmod.ui.ConfirmActionDialog
import com.caltania.cmod.ui.shortcut.ShortcutSettingsComposeDialog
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

/** The dialogs a game's page opens, on a container's shortcut, over MainActivity's containers tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
class GameDialogsTest {
    init { resetComposeDispatcher() }
    private val screen = ComposeScreen(pausedFrames = true)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val container = Container(1, File(activity.filesDir, "containers/1")).apply { name = "Games"; saveData() }
    private val save = File(container.rootDir, ".wine/drive_c/users/xuser/Saved Games/Game/slot1.sav").apply { parentFile!!.mkdirs(); writeText("level 3") }
    private val shortcut = Shortcut(container, File(container.desktopDir, "Game.desktop").apply {
        parentFile!!.mkdirs(); writeText("[Desktop Entry]\nName=Game\nExec=wine C:\\\\Games\\\\game.exe\nType=Application\n")
    })
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.FLFragmentContainer)!!

    init {
        activity.navigateToMainDestination(R.id.bottom_nav_containers)
        screen.settle()
    }

    @Test
    fun confirmCancelKeepsAndConfirmActs() = with(screen) {
        var done = false
        val show = { ConfirmActionDialog.show(fragment, "Remove game", "Remove it?", "Remove", Runnable { shortcut.file.delete() }) { done = true } }
        show(); settle()
        shot(activity.window.decorView, "confirm")
        click("Cancel")
        assertTrue(shortcut.file.exists())
        show(); settle()
        click("Remove"); settle()
        assertFalse(shortcut.file.exists())
        assertTrue(done)
    }

    @Test
    fun savesBackUpAndRestore() = with(screen) {
        GameSavesComposeDialog.show(fragment, shortcut)
        settle()
        click("Backup"); settle()
        shot(activity.window.decorView, "saves")
        assertTrue(GameSaveManager.getLatestBackup(shortcut)!!.name.endsWith(".zip"))
        save.writeText("level 1")
        click("Restore latest"); settle()
        assertEquals("level 3", save.readText())
    }

    @Test
    fun settingsEditExportAndImportAPreset() = with(screen) {
        val preset = File(activity.cacheDir, "preset.desktop")
        fun answer() = shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(preset)))
        ShortcutSettingsComposeDialog.show(fragment, shortcut)
        settle()
        click("DXVK / VKD3D")
        setText("dxwrapper", "dxvk")
        shot(activity.window.decorView, "shortcut-settings")
        click("Presets"); click("Export"); answer(); settle()
        assertTrue(preset.readText().contains("\ndxwrapper=dxvk\n"))
        setText("dxvk", "wined3d")
        click("Presets"); click("Import preset"); answer(); settle()
        click("Apply")
        assertTrue(shortcut.file.readText().contains("dxwrapper=dxvk"))
    }
}
