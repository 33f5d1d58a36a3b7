/*
 * Drives the stores hub opened from the main drawer and one store's screens: the hub switch,
 * itch.io sign-in with a rejected and then an accepted key, refresh, log out, settings that
 * survive reopening, and a paid catalog game's page. Robolectric does not launch activities by
 * itself, so each one is built from the intent the previous screen started, and login results are
 * delivered by hand. ComposeScreen, with paused frames, supplies the settle, click, press and
 * waitFor helpers over every open window, and StoreSessions holds the session state the test
 * polls.
 */
package com.caltania.cmod.stores

import android.app.Activity
import com.caltania.cmod.ComposeScreen
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.gog.GogSettings
import com.caltania.cmod.steam.StoresActivity
import com.caltania.cmod.stubs.StandInKeyStore
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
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

/** The stores hub from the drawer, and itch.io against the stand-in api.itch.io (stubs/server ItchStub). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h1200dp-mdpi")
class StoresHubTest {
    private val screen = ComposeScreen(pausedFrames = true)

    /**
     * JUnit makes a new instance for each test, so the test key store is installed before any
     * activity is built.
     */
    init { StandInKeyStore.install() }

    @Test
    fun hubSwitchesAndItchSignInSyncSignOutSettings() = with(screen) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.requireViewById<NavigationView>(R.id.NavigationView).menu.performIdentifierAction(R.id.main_menu_stores, 0)
        // The drawer item only starts an intent; the hub is built from it here.
        val hub = Robolectric.buildActivity(StoresActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        assertTrue(shows("GOG") && shows("Steam") && shows("itch.io"))
        // The first clickable with a toggleable state in the newest window is the GOG switch: one
        // press turns GOG off, the next turns it back on.
        press(clickables(roots.last()).first { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState) })
        assertFalse(GogSettings.enabled(hub))
        shot(hub.window.decorView, "stores-hub")
        press(clickables(roots.last()).first { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState) })
        assertTrue(GogSettings.enabled(hub))

        click("itch.io")
        val itch = Robolectric.buildActivity(StoreActivity::class.java, shadowOf(hub).nextStartedActivity).setup().get()
        settle()
        click(itch.getString(R.string.steam_store_library))
        click("Sign in to itch.io")
        // The login screen is started for a result and built from that intent; its result is
        // handed back to the store at 381.
        val request = shadowOf(itch).nextStartedActivityForResult
        val login = Robolectric.buildActivity(StoreLoginActivity::class.java, request.intent).setup().get()
        settle()
        // A key the login rejects: the error shows and the screen stays open.
        setText("itch.io API key", "not-a-key")
        click("Log in")
        waitFor { shows("Enter a valid itch.io API key") }
        assertFalse(login.isFinishing)
        shot(login.window.decorView, "itch-bad-key")
        setText("itch.io API key", "HarborPlayerStandInKey0000000000000000000000001")
        click("Log in")
        // The accepted key makes the login finish itself.
        waitFor { login.isFinishing }
        // Delivers RESULT_OK with no data to the store, as the finished login would.
        shadowOf(itch).receiveResult(request.intent, Activity.RESULT_OK, null)
        val state = StoreSessions.state(LudashiStore.ITCH)
        // Both the account name on screen and a session that is no longer busy are needed before
        // signedIn is checked.
        waitFor { shows("harbor_player") && !state.value.busy }
        assertTrue(state.value.signedIn)
        shot(itch.window.decorView, "itch-signed-in")
        // The header's third button (back, refresh, menu) opens the menu; its icons carry no labels.
        fun menu(item: String) { press(clickables(roots.first { it.view.rootView == itch.window.decorView })[2]); click(item) }
        menu("Refresh library")
        waitFor { !state.value.busy }
        // After a refresh the session must still be signed in, with a blank error.
        assertTrue(state.value.signedIn && state.value.error.isBlank())
        menu("Log out")
        waitFor { !state.value.signedIn && !shows("harbor_player") }
        menu("Settings")
        // The intent is kept so the same settings screen can be rebuilt at 403.
        val settingsIntent = shadowOf(itch).nextStartedActivity
        val settings = Robolectric.buildActivity(StoreSettingsScreen::class.java, settingsIntent).setup().get()
        settle()
        click("Language")
        click("German")
        // 2 × 1024 × 1024 is 2,097,152 bytes, formatted by the platform so the label matches the
        // one the screen lists.
        val limit = android.text.format.Formatter.formatShortFileSize(settings, 2L * 1024 * 1024) + "/s"
        click("Download speed limit")
        click(limit)
        settings.finish()
        // Finishing and rebuilding the settings screen shows that both choices were stored, as
        // "de" and 2,097,152, and are shown again.
        val again = Robolectric.buildActivity(StoreSettingsScreen::class.java, settingsIntent).setup().get()
        settle()
        assertEquals("de", StoreDownloadPreferences.language(again, "itch"))
        assertEquals(2L * 1024 * 1024, StoreDownloadPreferences.limit(again, "itch"))
        assertTrue(shows("German") && shows(limit))
        shot(again.window.decorView, "itch-settings")

        // A paid catalog game, signed out: its page still offers sign-in.
        val paid = StoreGame(LudashiStore.ITCH, "https://harbor.itch.io/paid-game", "Paid Game", metadata = JSONObject().put("catalog", true).put("free", false))
        // The game is remembered first so the detail screen can find it by its id.
        ItchCatalog.rememberGame(itch, paid)
        StoreDetailActivity.open(itch, "itch", paid.id)
        val detail = Robolectric.buildActivity(StoreDetailActivity::class.java, shadowOf(itch).nextStartedActivity).setup().get()
        waitFor { shows("Paid Game") }
        val signIn = clickable("Sign in to itch.io")
        // The sign-in button must be among the clickables of the detail window itself, not of
        // another open window.
        assertTrue(signIn.id in clickables(roots.first { it.view.rootView == detail.window.decorView }).map { it.id })
        press(signIn)
        // Pressing it starts the login screen for a result.
        assertEquals(StoreLoginActivity::class.java.name, shadowOf(detail).nextStartedActivityForResult.intent.component?.className)
    }
}
