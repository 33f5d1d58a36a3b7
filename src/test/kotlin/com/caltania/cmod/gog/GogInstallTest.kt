/*
 * Exercises a GOG install from start to finish against container 7. openGogSignedIn signs in and
 * loads the library, install opens a title's detail page and picks the container, and startService
 * runs the download service by hand, because Robolectric only records service starts. Progress is
 * then read from GogLibrary.state, from files under the GOG download folder and the container, and
 * from the detail page. The steps must run in order: the first install fails, and the second must
 * still succeed, pause, resume, play, back up saves and uninstall.
 */
package com.caltania.cmod.gog

import com.caltania.cmod.ComposeScreen
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.container.Container
import com.caltania.cmod.core.GameSaveManager
import com.caltania.cmod.resetComposeDispatcher
import com.caltania.cmod.steam.SteamCatalog
import com.caltania.cmod.stores.StoreDetailActivity
import com.caltania.cmod.stores.StoreDownloadPreferences
import com.caltania.cmod.stubs.StandInKeyStore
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

/** A GOG game's detail page, install into a container from the stand-in CDN (stubs/server GogStub). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h2000dp-mdpi")
class GogInstallTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the dispatcher
     * reset and the key store install happen before screen and container below are created.
     */
    init { resetComposeDispatcher(); StandInKeyStore.install() }
    private val screen = ComposeScreen(pausedFrames = true)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The container is saved before any page opens, so the container picker can list it as
     * Desktop, and startService checks for its id 7.
     */
    private val container = Container(7, File(app.filesDir, "containers/7")).apply { name = "Desktop"; saveData() }

    /** Opens [title]'s page from the GOG library and starts its install into "Desktop". */
    private fun ComposeScreen.install(gog: GogActivity, title: String): StoreDetailActivity {
        click(title)
        // nextStartedActivity hands over, and consumes, the intent that the library click started,
        // and the detail page is built from that intent.
        val detail = Robolectric.buildActivity(StoreDetailActivity::class.java, shadowOf(gog).nextStartedActivity).setup().get()
        waitFor { shows("Installer: $title - Windows") }
        click("Container: None")
        click("Desktop")
        click("Install")
        // The Install click only records a service start, so the service has to be run here.
        startService()
        return detail
    }

    private fun startService() {
        // Takes the next recorded service start; a missing container extra reads as 0 and fails
        // the check.
        val start = shadowOf(app).nextStartedService
        assertEquals(7, start.getIntExtra("container", 0))
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // for a first start.
        Robolectric.buildService(GogDownloadService::class.java, start).create().startCommand(0, 1)
    }

    @Test
    fun refusesAnInstallerInnoextractCannotUnpackThenInstallsPausesResumesPlaysAndUninstalls() = with(screen) {
        // The host's part: the app's native library folder holds lib7zz.so and libinnoextract.so.
        app.applicationInfo.nativeLibraryDir = File("stubs/native/bin").absolutePath
        val gog = openGogSignedIn()
        // The transfers map and the download folder are both keyed by this id for the title whose
        // install is refused.
        val refused = "1430740694"
        // The page is finished at once, so the outcome is read from GogLibrary.state instead.
        install(gog, "Ember Atlas").finish()
        waitFor { GogLibrary.state.value.transfers[refused]?.optString("status") == "failed" && !GogLibrary.state.value.busy }
        val installer = File(StoreDownloadPreferences.folder(app, "gog"), "$refused/setup_ember_atlas_2.0.exe")
        // The installer on disk has the same length as the served file, so the failure comes after
        // the download, at extraction.
        assertEquals(File("stubs/data/cdn.gog.com/files/setup_ember_atlas_2.0.exe").length(), installer.length())
        assertTrue(GogLibrary.state.value.transfers.getValue(refused).optString("error").startsWith("The GOG installer could not be extracted"))
        assertFalse(File(container.rootDir, ".wine/drive_c/GOG Games/Ludashi-$refused").exists())
        // GOG's Downloads tab lists the transfer with its error and Retry.
        click("Downloads")
        waitFor { shows("Download failed") && shows("Retry download") }
        shot(gog.window.decorView, "gog-install-refused")
        click("Games")

        val id = "1207658924"
        // The limit is set before the second install so that the download is still running when
        // Pause is clicked.
        StoreDownloadPreferences.setLimit(app, "gog", 16_000)
        val detail = install(gog, "Tidewater Keep")
        waitFor { GogLibrary.state.value.done > 0 && shows("Pause") }
        shot(detail.window.decorView, "gog-downloading")
        click("Pause")
        waitFor { GogLibrary.state.value.transfers[id]?.optString("status") == "paused" && !GogLibrary.state.value.busy }
        val pending = File(StoreDownloadPreferences.folder(app, "gog"), "$id/setup_tidewater_keep_1.4.2.exe.pending")
        // The range 1 until the full length means the pending file must be partial but not empty,
        // which shows that the pause kept the bytes already downloaded.
        assertTrue(pending.length() in 1 until File("stubs/data/cdn.gog.com/files/setup_tidewater_keep_1.4.2.exe").length())
        click("Downloads")
        waitFor { shows("Resume download") }
        click("Resume download")
        // Resume records a new service start, which has to be run again, just as at install.
        startService()
        waitFor { GogLibrary.state.value.installed[id] != null && !GogLibrary.state.value.busy }
        val root = File(container.rootDir, ".wine/drive_c/GOG Games/Ludashi-$id")
        assertEquals(File("stubs/data/gog-data/games/Tidewater Keep/data/harbor.pak").readBytes().toList(), File(root, "data/harbor.pak").readBytes().toList())
        val shortcut = File(container.desktopDir, "GOG-$id.desktop").readText()
        // The shortcut text is the assertion message, so a failure shows what was written.
        assertTrue(shortcut, shortcut.contains("Exec=wine " + SteamCatalog.desktopExecPath("C:\\GOG Games\\Ludashi-$id\\TidewaterKeep.exe")) && shortcut.contains("execArgs=-windowed"))
        assertTrue(File(container.getIconsDir(64), "gog-$id.png").isFile)
        // The per-title download folder that held the pending file is removed once the install
        // completes.
        waitFor { !pending.parentFile!!.exists() && shows("Play") }
        shot(detail.window.decorView, "gog-installed")
        click("Play")
        val run = shadowOf(detail).nextStartedActivity
        assertEquals(XServerDisplayActivity::class.java.name, run.component!!.className)
        // Play launches the display activity and passes the installed shortcut's path.
        assertEquals(File(container.desktopDir, "GOG-$id.desktop").path, run.getStringExtra("shortcut_path"))
        // The page hands its shortcut to the shared saves and shortcut settings dialogs.
        val save = File(container.rootDir, ".wine/drive_c/users/xuser/Saved Games/Tidewater Keep/slot1.sav").apply { parentFile!!.mkdirs(); writeText("tide 4") }
        click("Saves"); click("Backup")
        waitFor { GameSaveManager.getLatestBackup(GogLibrary.shortcut(app, id)) != null }
        save.writeText("tide 1")
        click("Restore latest")
        waitFor { save.readText() == "tide 4" }
        click("Close")
        click("Configure"); click("Presets"); node("Import preset")
        // Back closes the open dialogs before the remove flow starts.
        detail.onBackPressedDispatcher.onBackPressed(); settle()
        click("Remove")
        click("Cancel")
        // Cancel must leave the installed folder in place.
        assertTrue(root.isDirectory)
        click("Remove"); click("Uninstall")
        waitFor { GogLibrary.state.value.installed[id] == null }
        assertFalse(root.exists() || File(container.desktopDir, "GOG-$id.desktop").exists())
        // After the uninstall the detail page finishes itself.
        assertTrue(detail.isFinishing)
    }
}
