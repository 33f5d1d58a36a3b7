package com.caltania.cmod.steam

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import kotlin.jvm.JvmStatic

/**
 * Keeps Steam settings in the private "steam-settings" preferences: an enabled flag that defaults
 * to true, and a mode for each id. Reading enabled also reads a Compose state counter that
 * setEnabled increments, so composables that call enabled recompose after a change.
 */
object SteamSettings {
    private val revision = mutableIntStateOf(0)

    @JvmStatic
    fun enabled(context: Context): Boolean {
        revision.intValue
        return context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).getBoolean("enabled", true)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // The change is refused with IllegalStateException while a game is active.
        if (SteamSession.gameActive) error("Exit the running Steam game before changing this setting")
        context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", enabled).commit()
        if (!enabled) SteamService.shutdown(context)
        revision.intValue++
    }

    fun mode(context: Context, id: Int) = context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).getString("mode-$id", "RealSteam") ?: "RealSteam"

    fun setMode(context: Context, id: Int, mode: String) {
        // Any other mode throws IllegalArgumentException.
        require(mode in listOf("RealSteam", "Goldberg", "Raw"))
        context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).edit().putString("mode-$id", mode).apply()
    }
}
