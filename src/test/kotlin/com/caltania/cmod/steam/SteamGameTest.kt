/*
 * Tests a Steam game's whole lifecycle, and the friends chat, on top of SteamTestBase. Library
 * cards are clicked through their semantics action and matched by text of the form "name,
 * details". clickLast picks the last matching control, so a button on the play setup card wins
 * over the same label on the page beneath it. The install test needs container 1 to exist. It
 * follows the game from download through play setup, launch and uninstall, checking files under
 * filesDir and the shortcut along the way. The friends test first turns friends on in
 * StoreSettingsActivity, because the menu entry stays off until then.
 */
package com.caltania.cmod.steam

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.runContainerIntent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SteamGameTest : SteamTestBase() {
    /**
     * Matching on the name followed by a comma means Portal matches the card Portal, Steam ·
     * Installed but not a card starting Portal 2,.
     */
    private fun clickCard(name: String) = nodes().first { it.text().startsWith("$name, ") }
        .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()

    /** The topmost control with this label (the play setup card lies over the page). */
    private fun clickLast(text: String) = nodes().last { it.text() == text && androidx.compose.ui.semantics.SemanticsActions.OnClick in it.config }
        .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()

    @Test fun installSetUpPlayFavoriteAndRemove() {
        // Only the side effect is used here: it provides container 1, named Games, which play
        // setup offers further down.
        runContainerIntent(org.robolectric.RuntimeEnvironment.getApplication(), 1, "Games")
        openSteam()
        signIn("gordon", "crowbar")
        settle { !SteamSession.libraryLoading && shows("Portal 2") }
        clickCard("Portal")
        settle { shows(steam.getString(R.string.common_install)) }
        click(steam.getString(R.string.common_install))
        // A size shown in MB means the download is reporting its progress.
        settle { SteamSession.downloading && shows(" MB") }
        screenshot("steam-installing")
        // The install counts as finished once downloading stops, the library entry 400.json exists
        // and Play is offered.
        settle { !SteamSession.downloading && File(steam.filesDir, "steam-library/400.json").isFile && shows(steam.getString(R.string.common_play)) }
        screenshot("steam-installed")
        // Closing the sheet returns to the library, where the card now shows as installed.
        click("Close sheet")
        settle { shows("Portal, Steam · Installed") }
        clickCard("Portal")
        settle { shows(steam.getString(R.string.ui_play)) }
        screenshot("steam-game-page")
        click(steam.getString(R.string.steam_ui_favorite))
        settle { shows(steam.getString(R.string.steam_ui_remove_favorites)) }
        // The favorite is stored as favorite-400 in the steam-settings preferences.
        assertTrue(steam.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).getBoolean("favorite-400", false))
        // The info and achievements tiles: the stand-in's stats for this account unlock one of three.
        click(steam.getString(R.string.steam_ui_game_info))
        settle { shows("OK") }
        screenshot("steam-game-info")
        click("OK")
        // The achievements tile is labelled with the unlocked count over the total.
        settle { shows("1 / 3") }
        click("1 / 3")
        settle { shows("PORTAL_TRANSMISSION_RECEIVED") && shows("PORTAL_BEAT_GAME") }
        screenshot("steam-achievements")
        click("OK")
        // Play on a game not set up yet opens play setup: the container is chosen, the executable picked.
        click(steam.getString(R.string.ui_play))
        // Play setup shows the Games container and an executable chooser.
        settle { shows("Games") && shows(steam.getString(R.string.steam_ui_choose_exe)) }
        clickLast(steam.getString(R.string.steam_ui_choose_exe))
        settle { shows("portal.exe") }
        click("portal.exe")
        screenshot("steam-play-setup")
        // clickLast targets the Play button on the setup card rather than the page's own Play.
        clickLast(steam.getString(R.string.ui_play))
        val started = mutableListOf<android.content.Intent>()
        // Each poll drains every started activity into started until nextStartedActivity returns
        // null, and the wait ends once one of them is XServerDisplayActivity.
        settle { generateSequence { shadowOf(steam).nextStartedActivity }.toCollection(started).any { it.component?.className == XServerDisplayActivity::class.java.name } }
        val run = started.last()
        // Apart from SteamActivity itself, exactly one display launch may have been started.
        assertEquals(listOf(XServerDisplayActivity::class.java.name), started.map { it.component!!.className }.filter { it != SteamActivity::class.java.name })
        val shortcut = File(run.getStringExtra("shortcut_path")!!)
        // The shortcut written for the launch records that Steam setup is done.
        assertTrue(shortcut.readText().contains("steamConfigured=1"))
        // Building the display activity from the launch intent shows that it can start, and use
        // closes it after the screenshot.
        Robolectric.buildActivity(XServerDisplayActivity::class.java, run).setup().use { screenshot("steam-display") }
        // Remove asks first: Cancel keeps the game, the confirmation uninstalls it.
        click(steam.getString(R.string.remove))
        settle { shows(steam.getString(R.string.steam_ui_uninstall)) }
        click(steam.getString(R.string.common_ui_cancel))
        settle { !shows(steam.getString(R.string.steam_ui_uninstall)) }
        // Cancel must keep the installed entry.
        assertTrue(File(steam.filesDir, "steam-library/400.json").isFile)
        click(steam.getString(R.string.remove))
        settle { shows(steam.getString(R.string.steam_ui_uninstall)) }
        click(steam.getString(R.string.steam_ui_uninstall))
        settle { steam.isFinishing }
        // Uninstall removes both the library entry and the launch shortcut.
        assertFalse(File(steam.filesDir, "steam-library/400.json").exists() || shortcut.exists())
    }

    @Test fun friendsOpenFromTheLibraryAndAMessageIsSent() {
        openSteam()
        signIn("gordon", "crowbar")
        settle { !SteamSession.libraryLoading && shows("Half-Life 2") }
        // Friends and chat are off until turned on in the Steam settings.
        Robolectric.buildActivity(StoreSettingsActivity::class.java).setup().use {
            settle { shows(steam.getString(R.string.steam_ui_friends)) }
            assertTrue(shows(steam.getString(R.string.steam_social_disabled)))
            val rows = nodes()
            // The switch is taken to be the first toggleable node after the Friends label.
            rows.drop(rows.indexOfFirst { it.text() == steam.getString(R.string.steam_ui_friends) })
                .first { androidx.compose.ui.semantics.SemanticsProperties.ToggleableState in it.config }
                .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
            settle { shows(steam.getString(R.string.steam_social_enabled)) }
        }
        click(steam.getString(R.string.steam_cd_more))
        settle { shows(steam.getString(R.string.steam_ui_friends)) }
        click(steam.getString(R.string.steam_ui_friends))
        // The friends screen is built from the intent that the Friends menu entry started.
        Robolectric.buildActivity(SteamFriendsActivity::class.java, shadowOf(steam).nextStartedActivity).setup().use {
            settle { shows("Alyx Vance") && shows("Barney Calhoun") }
            click("Alyx Vance")
            settle { nodes().any { androidx.compose.ui.semantics.SemanticsActions.SetText in it.config } }
            type("Meet me at Black Mesa East")
            click(">")
            // The message must show as chat text while no input field still holds it, which means
            // the field was cleared on send.
            settle { shows("Meet me at Black Mesa East") && nodes().none { it.text() == "Meet me at Black Mesa East" && androidx.compose.ui.semantics.SemanticsActions.SetText in it.config } }
            screenshot("steam-friends-chat")
        }
        // The sent message is appended to a chat file under data.root.
        assertTrue(File(data.root, "chat/76561197960265730.jsonl").readText().contains("Meet me at Black Mesa East"))
    }
}
