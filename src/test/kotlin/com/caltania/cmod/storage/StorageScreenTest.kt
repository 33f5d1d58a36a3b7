/*
 * Drives the Settings storage screen end to end on files the test writes itself, then checks the
 * restore call directly. The first test builds a container, an installed GOG game record, caches
 * and logs, opens StorageActivity from the settings tab, and walks overview, cache, games, backup,
 * restore and a damaged restore. Each step after a click waits through waitFor, which redraws the
 * window and settles until its condition holds. pick answers the document picker the screen just
 * launched, so it must follow the click that opened it. The second test calls StorageBackup with
 * one part chosen and checks that only the saves come back.
 */
package com.caltania.cmod.storage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.ui.settings.ComposeScreens
import com.caltania.cmod.ui.settings.ComposeScreens.click
import com.caltania.cmod.ui.settings.ComposeScreens.find
import com.caltania.cmod.ui.settings.ComposeScreens.settle
import com.caltania.cmod.ui.settings.ComposeScreens.texts
import com.caltania.cmod.ui.settings.SettingsTabTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Settings → Storage on files made here: measure, clear one cache, back up, restore, refuse a damaged tar. */
class StorageScreenTest : SettingsTabTest() {
    /**
     * Makes any missing folders, then fills the file with size bytes that are all 7, so every size
     * the screen reports comes straight from these lengths.
     */
    private fun file(parent: File, name: String, size: Int) =
        File(parent, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { 7 }) }

    /**
     * Set only after start() builds the screen; waitFor, pick and restoreFrom read it, so they
     * cannot run before that.
     */
    private lateinit var storage: StorageActivity

    // Drawing lays the screen out, so new list items exist; file work runs on the IO dispatcher.
    private fun waitFor(what: String, done: () -> Boolean) {
        // At most 100 rounds of draw, check, settle and a 50 ms sleep, so about five seconds plus
        // settle time before it gives up.
        repeat(100) {
            // A 1×1 bitmap is enough because the draw is wanted for its layout pass, not for
            // pixels.
            storage.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
            if (done()) return
            settle()
            Thread.sleep(50)
        }
        // The message carries every text on screen at that moment, to show where the screen
        // stopped.
        error("Timed out waiting for $what: ${texts()}")
    }

    // The document picker's part: answers the launched picker with a file.
    private fun pick(file: File) {
        // Consumes the intent the screen last started for a result, which is the picker the
        // preceding click opened.
        val picker = shadowOf(storage).nextStartedActivityForResult
        // Delivers RESULT_OK with a file Uri in the data, the way a picker hands back its chosen
        // document.
        shadowOf(storage).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    // The trash button on the entry card showing this title.
    private fun trash(title: String) = ComposeScreens.clickNode(
        generateSequence(find(title)) { it.parent }.firstNotNullOf { card -> card.children.firstOrNull { SemanticsActions.OnClick in it.config } },
    )

    // The topmost window (a dialog) as a PNG.
    private fun topWindowShot(name: String) {
        // WindowManagerGlobal is reached by reflection; its mViews list holds the attached window
        // roots in the order they were added, so last() is the newest window, here the export
        // dialog.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val view = (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>).last() as View
        // The bitmap takes the dialog window's own size, not the activity's.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // FileOutputStream does not create folders, so target/screenshots has to exist already.
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Two clicks on the same label: the first launches the picker, and once pick has answered it,
     * the second starts the restore.
     */
    private fun restoreFrom(file: File) {
        click(text(R.string.storage_import_backup))
        pick(file)
        click(storage.getString(R.string.storage_import_backup))
    }

    @Test
    fun measuresClearsBacksUpAndRestores() {
        // Frames come only as the clock moves, so the library tab's endless animations can't spin.
        ShadowChoreographer.setPaused(true)
        val context: Context = RuntimeEnvironment.getApplication()
        val files = context.filesDir
        val container = File(files, "containers/1").apply { mkdirs() }
        File(container, "container.json").writeText("""{"name":"Games box"}""")
        // 3 shl 20 is 3,145,728 bytes; with the 1000-byte save, the 10-byte shortcut and the JSON
        // it still shows as "3.0 MiB" under Containers.
        file(container, ".wine/drive_c/windows/system.dll", 3 shl 20)
        val save = file(container, ".wine/drive_c/users/xuser/Saves/slot1.sav", 1000)
        val gog = File(container, ".wine/drive_c/GOG Games/Ludashi-42")
        // 2 shl 20 bytes is the "2.0 MiB" shown under Games, although the folder sits inside the
        // container.
        file(gog, "game.exe", 2 shl 20)
        File(files, "gog-installed").mkdirs()
        val shortcut = file(container, ".wine/drive_c/users/xuser/Desktop/GOG-42.desktop", 10)
        File(files, "gog-installed/42.json").writeText("""{"container":1,"path":"${gog.path}","shortcut":"${shortcut.path}","title":"Gog Quest"}""")
        // 1 MiB here plus the 512 KiB in the code cache gives the "1.5 MiB" shown for Cache.
        file(context.cacheDir, "art/cover.jpg", 1 shl 20)
        val kept = file(context.codeCacheDir, "kept.bin", 512 shl 10)
        // 256 KiB in the app's log folder plus 256 KiB in external storage gives the "512.0 KiB"
        // shown for Logs.
        file(files, "logs/app.log", 256 shl 10)
        file(Environment.getExternalStorageDirectory(), "Caltania/logs/wine.log", 256 shl 10)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // commit writes synchronously, so the value 120 is on disk before the backup; the restore
        // later has to bring back exactly this value.
        prefs.edit().putInt("cursor_speed", 120).commit()

        openSettings()
        click(text(R.string.storage_title))
        // The settings tab starts StorageActivity for a result, and start builds the screen from
        // that same intent.
        storage = start(StorageActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent)
        waitFor("the categories") { "Containers" in texts() }
        // Each category name is followed by the size it must show.
        listOf("Games", "2.0 MiB", "Containers", "3.0 MiB", "Cache", "1.5 MiB", "Logs", "512.0 KiB").forEach {
            assertTrue(it, it in texts())
        }
        ComposeScreens.screenshot(storage, "storage")

        click("Cache")
        waitFor("the cache entries") { "cache" in texts() && "code_cache" in texts() }
        // Removing the cache entry must leave code_cache alone, which is why kept.bin and its
        // 512.0 KiB are checked.
        trash("cache")
        click(text(R.string.remove))
        waitFor("the cleared cache") { "cache" !in texts() }
        assertFalse(File(context.cacheDir, "art/cover.jpg").exists())
        assertTrue(kept.exists() && "512.0 KiB" in texts())
        ComposeScreens.screenshot(storage, "storage-cache")
        storage.onBackPressedDispatcher.onBackPressed()
        waitFor("the overview") { "Games" in texts() }

        // An installed GOG game goes through GogLibrary.uninstall: folder, shortcut and record.
        click("Games")
        waitFor("the game") { "Gog Quest" in texts() }
        ComposeScreens.screenshot(storage, "storage-games")
        trash("Gog Quest")
        click(text(R.string.steam_ui_uninstall))
        waitFor("the removed game") { "Gog Quest" !in texts() }
        assertFalse(gog.exists() || shortcut.exists() || File(files, "gog-installed/42.json").exists())
        storage.onBackPressedDispatcher.onBackPressed()
        // With its only game uninstalled, the Games row leaves the overview.
        waitFor("the overview") { text(R.string.storage_export) in texts() && "Games" !in texts() }

        val backup = File(context.getExternalFilesDir(null), "backup.tar")
        click(text(R.string.storage_export))
        // Games and Components are clicked in the export dialog before Backup, and the dialog is
        // captured in that state.
        click("Games")
        click("Components")
        topWindowShot("storage-export")
        click("Backup")
        pick(backup)
        waitFor("the backup") { text(R.string.storage_backup_done) in texts() }

        // Both a setting and a save change after the backup, so the restore has to visibly put
        // back 120 and the 1000-byte save.
        prefs.edit().putInt("cursor_speed", 200).commit()
        save.writeText("overwritten")
        restoreFrom(backup)
        waitFor("the restore") { text(R.string.storage_restore_done) in texts() }
        assertEquals(120, prefs.getInt("cursor_speed", 0))
        assertEquals(1000L, save.length())
        ComposeScreens.screenshot(storage, "storage-restored")

        val damaged = File(backup.parentFile, "damaged.tar")
        val bytes = backup.readBytes()
        // Changes the first byte equal to 7 to 8, so the archive's content no longer matches what
        // the backup recorded.
        val at = bytes.indexOfFirst { it == 7.toByte() }
        damaged.writeBytes(bytes.copyOf().also { it[at] = 8 })
        save.writeText("changed again")
        restoreFrom(damaged)
        waitFor("the refusal") { "Backup integrity check failed" in texts() }
        // The refused restore must leave the save exactly as it was just before.
        assertEquals("changed again", save.readText())
        ComposeScreens.screenshot(storage, "storage-damaged")
    }
}

/** A restore installs only the parts chosen: here the saves, not the settings the backup also holds. */
class StorageRestorePartsTest : SettingsTabTest() {
    @Test
    fun restoreTakesOnlyTheChosenParts() {
        val context: Context = RuntimeEnvironment.getApplication()
        File(context.filesDir, "containers/1").mkdirs()
        File(context.filesDir, "containers/1/container.json").writeText("{}")
        val save = File(context.filesDir, "containers/1/.wine/drive_c/users/xuser/slot.sav").apply { parentFile!!.mkdirs(); writeText("saved") }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putInt("cursor_speed", 120).commit()
        val backup = Uri.fromFile(File(context.cacheDir, "all.tar"))
        // Writes a full backup to the cache folder; the trailing lambda does nothing.
        StorageBackup.backup(context, backup) {}

        save.writeText("changed")
        prefs.edit().putInt("cursor_speed", 200).commit()
        // Only SAVES is asked for, so the save returns to "saved" while cursor_speed keeps the
        // later 200.
        StorageBackup.restore(context, backup, setOf(BackupPart.SAVES)) {}
        assertEquals("saved", save.readText())
        assertEquals(200, prefs.getInt("cursor_speed", 0))
    }
}
