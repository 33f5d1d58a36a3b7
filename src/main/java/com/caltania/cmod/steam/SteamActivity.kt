package com.caltania.cmod.steam

import android.R
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.caltania.cmod.R as AppR
import com.caltania.cmod.ui.applyAppFullscreen
import com.caltania.cmod.ui.uiStr
import com.caltania.cmod.ui.theme.WinZTheme

class SteamActivity : ImmersiveSteamActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        applyAppFullscreen(this)
        // Store integration is turned off: send the user to the store settings instead.
        if (!SteamSettings.enabled(this)) {
            startActivity(android.content.Intent(this, StoreSettingsActivity::class.java))
            finish()
            return
        }
        // Started before the recreate check below, so the service is requested on every
        // non-redirected create, including restores.
        startForegroundService(Intent(this, SteamService::class.java))
        // A recreate (rotation/theme) restores the detail fragment + embedded Compose state itself.
        if (savedInstanceState != null &&
            supportFragmentManager.findFragmentById(R.id.content) is SteamGameDetailFragment
        ) return
        // Open an installed game's detail page directly when its app id is passed in.
        val deepLinkAppId = intent.getIntExtra("steam_app_id", 0)
        // An extra of 0 or less, or an app with no library file, falls through to the normal
        // screen.
        if (deepLinkAppId > 0 && isInstalled(deepLinkAppId)) {
            // The fragment fills the content view and setContent is skipped, so only the detail
            // page shows.
            showDetail(deepLinkAppId)
            return
        }
        setContent { WinZTheme { SteamScreen() } }
    }

    @Composable
    internal fun SteamScreen() {
        val ui = observeSteam()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            SteamScreenContent(ui, this)
        }
    }

    /** Sign-in form offering QR pairing or username/password login. */
    @Composable
    internal fun LoginForm(ui: SteamUiSnapshot) {
        // Only the username and QR mode survive a recreate; password, visibility toggle and 2FA
        // code live in memory and reset.
        val username = rememberSaveable { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val showPassword = remember { mutableStateOf(false) }
        val code2fa = remember { mutableStateOf("") }
        // Username/password is the default; the user can switch to QR pairing.
        val qr = rememberSaveable { mutableStateOf(false) }
        val landscape = androidx.compose.ui.platform.LocalConfiguration.current.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE

        // Leaving the form stops a pending sign-in, QR included, so it doesn't outlive the screen.
        DisposableEffect(Unit) { LoginFormDisposable() }

        // Start the QR login once QR mode is on and the session is ready.
        LaunchedEffect(qr.value, ui.ready) {
            // The signingIn check stops a second QR login when the effect reruns while one is in
            // progress.
            if (qr.value && ui.ready && !SteamSession.signingIn) {
                SteamSession.loginQr()
            }
        }

        val introduction: @Composable () -> Unit = { LoginFormIntroduction(landscape) }
        val form: @Composable () -> Unit = {
            LoginFormContent(landscape, ui, username, qr, password, code2fa, showPassword)
        }

        StoreTheme {
            StoreAuthSurface(
                landscape = landscape,
                header = introduction,
                qr = qr.value,
                onToggleQr = { qr.value = !qr.value },
                form = form,
            )
        }
    }

    /**
     * A game counts as installed only if its library JSON file exists.
     */
    private fun isInstalled(appId: Int) = java.io.File(filesDir, "steam-library/$appId.json").isFile

    internal fun signOut() {
        // Signing out while a download runs would interrupt it.
        if (SteamSession.downloading) {
            Toast.makeText(this, uiStr(AppR.string.steam_ui_pause_logout), Toast.LENGTH_SHORT).show()
            return
        }
        // Credentials and the library cache are removed before the service stops, so the next
        // launch starts signed out.
        SteamCredentials.clear(this)
        java.io.File(filesDir, "steam-library-cache").deleteRecursively()
        SteamService.shutdown(this)
        finish()
    }

    internal fun showDetail(appId: Int) {
        // R here is android.R, so this replaces the activity's root content view, not an app
        // layout.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content, SteamGameDetailFragment.newInstance(appId))
            .commit()
    }
}
