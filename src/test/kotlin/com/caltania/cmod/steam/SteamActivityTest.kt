/*
 * Tests the Steam sign-in screen and library through SteamTestBase's helpers openSteam, signIn,
 * settle, type and screenshot. Each test opens the activity and then waits with settle on
 * SteamSession fields, visible text and the login saved by SteamCredentials, so its checks run
 * only after the asynchronous session has caught up. The tests cover password, Steam Guard and QR
 * logins. They also cover restoring a saved login after the session closes and dropping one that
 * no longer matches the account data.
 */
package com.caltania.cmod.steam

import androidx.compose.ui.semantics.SemanticsActions
import com.caltania.cmod.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SteamActivityTest : SteamTestBase() {
    @Test fun signInShowsTheLibraryWithTabsSearchAndSort() {
        openSteam()
        screenshot("steam-login")
        signIn("gordon", "crowbar")
        settle { !SteamSession.libraryLoading && shows("Half-Life 2") && shows("Gordon Freeman") }
        screenshot("steam-library")
        click("Demos")
        settle { shows("Portal Demo") && !shows("Half-Life 2") }
        click("Games")
        settle { shows("Half-Life 2") }
        // The controls row: search, grid/list, sort, which carry no label.
        val (search, _, sort) = nodes().filter { SemanticsActions.OnClick in it.config && it.text().isEmpty() }.takeLast(3)
        search.config[SemanticsActions.OnClick].action!!.invoke()
        // A node with SetText shows that the search field has opened.
        settle { nodes().any { SemanticsActions.SetText in it.config } }
        type("portal")
        settle { shows("Portal 2") && !shows("Half-Life 2") }
        screenshot("steam-search")
        sort.config[SemanticsActions.OnClick].action!!.invoke()
        settle { shows("Playtime") }
        click("Playtime")
        // The condition is always true, so this only lets pending work settle before the nodes are
        // read.
        settle { true }
        // Card text is cut at the first comma, so a card reading Portal 2, followed by details
        // gives Portal 2, and with the Playtime sort Portal 2 must come first.
        val titles = nodes().map { it.text().substringBefore(", ") }.filter { it.startsWith("Portal") }
        assertEquals(listOf("Portal 2", "Portal"), titles)
    }

    @Test fun wrongPasswordIsRefused() {
        openSteam()
        signIn("gordon", "wrench")
        settle { shows("Invalid password") }
        assertFalse(SteamSession.signedIn)
        // A refused sign-in leaves no saved login.
        assertNull(SteamCredentials.load(steam))
    }

    @Test fun guardCodeIsAskedAndAWrongOneAskedAgain() {
        openSteam()
        signIn("alyx", "mesa")
        settle { shows("Enter your Steam Guard code") }
        type("AAAAA")
        click("Continue")
        // The wrong code keeps the Guard prompt, now labelled Incorrect code, instead of signing
        // in.
        settle { SteamSession.guard.label.startsWith("Incorrect code") }
        screenshot("steam-guard")
        type("K9T2P")
        click("Continue")
        settle { SteamSession.signedIn && SteamCredentials.load(steam)?.optString("account") == "alyx" && !SteamSession.libraryLoading }
    }

    @Test fun qrApprovalSignsIn() {
        openSteam()
        settle { nodes().any { it.text() == "Sign in" } }
        click(steam.getString(R.string.steam_login_qr))
        settle { SteamSession.qrUrl.startsWith("https://s.team/q/") }
        screenshot("steam-qr")
        // Writing barney into a file named after the last segment of the QR URL, under data.root,
        // is how this test approves the login, and the settle then expects barney to be signed in.
        File(data.root, "qr/${SteamSession.qrUrl.substringAfterLast('/')}").apply { parentFile!!.mkdirs() }.writeText("barney")
        settle { SteamSession.signedIn && SteamCredentials.load(steam)?.optString("account") == "barney" && !SteamSession.libraryLoading }
    }

    @Test fun restartRestoresTheLoginAndSignOutReturnsToTheForm() {
        openSteam()
        signIn("gordon", "crowbar")
        settle { SteamCredentials.load(steam) != null && !SteamSession.libraryLoading }
        // After closing and reopening, the session must sign in again from the saved login alone,
        // without the form.
        SteamSession.close()
        settle { SteamSession.status == "Disconnected" }
        openSteam()
        settle { SteamSession.signedIn && shows("Half-Life 2") }
        click(steam.getString(R.string.steam_cd_more))
        settle { shows("Sign out") }
        click("Sign out")
        // Sign out finishes the activity and removes both the saved login and the library cache.
        assertTrue(steam.isFinishing)
        assertNull(SteamCredentials.load(steam))
        assertFalse(File(steam.filesDir, "steam-library-cache").exists())
        openSteam()
        settle { nodes().any { it.text() == "Sign in" } }
    }

    @Test fun aSavedLoginFromBeforeAPasswordChangeIsDropped() {
        openSteam()
        signIn("gordon", "crowbar")
        settle { SteamCredentials.load(steam) != null && !SteamSession.libraryLoading }
        SteamSession.close()
        settle { SteamSession.status == "Disconnected" }
        val accounts = File(data.root, "accounts.json")
        // Changing the password in accounts.json makes the saved login out of date.
        accounts.writeText(accounts.readText().replace("\"crowbar\"", "\"crowbar2\""))
        openSteam()
        settle { SteamCredentials.load(steam) == null && shows("Sign in") }
        // Code 5 is one of the codes that cause the saved login to be dropped, as
        // SteamLibrarySyncTest also checks.
        assertTrue(SteamSession.authError.contains("code 5"))
    }
}
