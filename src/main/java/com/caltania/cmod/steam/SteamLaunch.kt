package com.caltania.cmod.steam

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import com.caltania.cmod.container.Shortcut

/**
 * Readies a configured Steam shortcut for its launch mode (RealSteam, Goldberg or Raw) and switches
 * a shortcut between modes on the Steam worker.
 */
object SteamLaunch {
    class ModeStatus(val busy: Boolean)

    private val switching = mutableStateMapOf<Int, ModeStatus>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun modeStatus(id: Int): ModeStatus? = switching[id]

    /**
     * Marks the shortcut with the mode it launches in. Only Goldberg runs over the emulator's
     * steam_api files; every other mode gets the game's own originals back.
     */
    fun prepareConfigured(context: Context, shortcut: Shortcut, mode: String): Shortcut {
        val id = shortcut.getExtra("steamAppId").toInt()
        val dir = SteamGames.directory(context, id)
        if (mode != "Goldberg") {
            SteamGoldberg.restore(dir)
            SteamGoldberg.invalidate(dir)
        }
        shortcut.putExtra("steamLaunchMode", mode)
        shortcut.saveData()
        return shortcut
    }

    fun switchMode(context: Context, shortcut: Shortcut, mode: String, onError: (String) -> Unit) {
        val id = shortcut.getExtra("steamAppId").toInt()
        switching[id] = ModeStatus(true)
        SteamSession.work {
            val result = runCatching {
                SteamSettings.setMode(context, id, mode)
                prepareConfigured(context, shortcut, mode)
            }
            main.post {
                switching.remove(id)
                SteamGames.changed()
                result.exceptionOrNull()?.let { onError(it.message.orEmpty()) }
            }
        }
    }
}
