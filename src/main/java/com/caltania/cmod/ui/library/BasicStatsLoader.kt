/*
 * Loads a game's stats, or gives an empty GameStats when there is no shortcut.
 */
package com.caltania.cmod.ui.library

import android.content.Context
import com.caltania.cmod.container.Shortcut

internal fun loadBasicStats(shortcut: Shortcut?, context: Context): GameStats =
    shortcut?.let { GameStatsLoader.load(context, it) } ?: GameStats()
