package com.caltania.cmod.steam

import androidx.compose.runtime.DisposableEffectResult

/** Cancels an in-flight login attempt when the login surface is left, saved auto-sign-in excluded. */
internal class LoginFormDisposable : DisposableEffectResult {
    /**
     * Runs only when a login is in progress and no saved account is signing in.
     */
    override fun dispose() {
        if (!SteamSession.savedAccount && SteamSession.signingIn) SteamSession.cancelLogin()
    }
}
