package com.caltania.cmod.gog

import com.caltania.cmod.ComposeScreen
import com.caltania.cmod.container.Container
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
    private val screen = ComposeScreen(pausedFrames = true)

    init { StandInKeyStore.install() }

    @Test
    fun installDownloadsAndVerifiesThenRefusesAnInstallerInnoextractCannotUnpack() = with(screen) {
        val app = RuntimeEnvironment.getApplication()
        // The host's part: the app's native library folder holds lib7zz.so and libinnoextract.so.
        app.applicationInfo.nativeLibraryDir = File("stubs/native/bin").absolutePath
        val container = Container(7, File(app.filesDir, "containers/7")).apply { name = "Games"; saveData() }
        val gog = openGogSignedIn()
        click("Tidewater Keep")
        val detail = Robolectric.buildActivity(StoreDetailActivity::class.java, shadowOf(gog).nextStartedActivity).setup().get()
        waitFor { shows("Installer: Tidewater Keep - Windows") }
        click("Container: %1\$s")
        click("Games")
        shot(detail.window.decorView, "gog-detail")
        click("Install")
        val start = shadowOf(app).nextStartedService
        assertEquals(7, start.getIntExtra("container", 0))
        Robolectric.buildService(GogDownloadService::class.java, start).create().startCommand(0, 1)
        waitFor { GogLibrary.state.value.transfers["1207658924"]?.optString("status") == "failed" && !GogLibrary.state.value.busy }
        val installer = File(StoreDownloadPreferences.folder(app, "gog"), "1207658924/setup_tidewater_keep_1.4.2.exe")
        assertEquals(File("stubs/data/cdn.gog.com/files/setup_tidewater_keep_1.4.2.exe").length(), installer.length())
        assertTrue(GogLibrary.state.value.transfers.getValue("1207658924").optString("error").startsWith("The GOG installer could not be extracted"))
        assertFalse(File(container.rootDir, ".wine/drive_c/GOG Games/Ludashi-1207658924").exists())
        // GOG's Downloads tab lists the transfer with its error and Retry.
        click("Downloads")
        assertTrue(shows("Download failed") && shows("Retry download"))
        shot(gog.window.decorView, "gog-install-refused")
    }
}
