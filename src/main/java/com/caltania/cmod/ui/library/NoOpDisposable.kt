/*
 * A Compose effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.caltania.cmod.ui.library

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
