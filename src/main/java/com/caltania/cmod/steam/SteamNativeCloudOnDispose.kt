/*
 * Disposable effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.caltania.cmod.steam

import androidx.compose.runtime.DisposableEffectResult

class SteamNativeCloudOnDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
