/*
 * Adds size text to already loaded basic stats, taking the store size first, then the shortcut's
 * size, then the installed Steam size.
 */
package com.caltania.cmod.ui.library

import android.content.Context
import com.caltania.cmod.container.Shortcut

internal fun loadStats(
    shortcut: Shortcut?,
    storeSize: String?,
    basic: GameStats,
    steamId: Int?,
    context: Context,
): GameStats {
    val cached = shortcut?.let { GameStatsLoader.cachedSize(context, it) }
    val sizeText = storeSize
        ?: shortcut?.let {
            // A stale or missing cache entry makes sizeText compute the size again.
            if (cached != null && cached.fresh) cached.text
            else GameStatsLoader.sizeText(context, it)
        }
        ?: steamId?.let { installedSteamSizeText(context, it) }
    return basic.copy(sizeText = sizeText)
}
