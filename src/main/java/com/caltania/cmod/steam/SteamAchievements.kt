package com.caltania.cmod.steam

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import java.util.concurrent.ConcurrentHashMap

/** Unlocks reported by the game's agent: shown at once, then read back from Steam. */
object SteamAchievements {
    private val pending = ConcurrentHashMap.newKeySet<Int>()

    fun surfaceUnlockPill(context: Context, appId: Int, apiName: String) {
        pending.add(appId)
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "${uiStr(R.string.steam_ui_unlocked)}: $apiName", Toast.LENGTH_SHORT).show()
        }
    }

    /** Refreshes one app with pending unlocks per call, while no other user-data request runs. */
    fun syncPending(context: Context) {
        val id = pending.firstOrNull() ?: return
        if (SteamUserData.busy() || !pending.remove(id)) return
        SteamUserData.refreshAchievements(context, id, true)
    }
}
