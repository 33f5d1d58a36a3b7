/*
 * Compose disposal hook: leaving the composition calls ItchCatalog.cancel.
 */
package com.caltania.cmod.stores

import androidx.compose.runtime.DisposableEffectResult

private class ItchCatalogCancelOnDispose : DisposableEffectResult {
    override fun dispose() {
        ItchCatalog.cancel()
    }
}
