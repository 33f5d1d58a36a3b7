package com.caltania.cmod.steam

import com.caltania.cmod.feature.stores.steam.ludashisteam.LudashiSteamSession
import org.json.JSONObject

/** PICS app info (installdir, depots, common, extended, ufs), kept per session. */
class SteamAppMetadata {
    private var owner: LudashiSteamSession? = null
    private val cache = mutableMapOf<Int, JSONObject>()

    @Synchronized
    fun get(session: LudashiSteamSession, id: Int, load: () -> JSONObject): JSONObject {
        // Info read through an earlier session is dropped.
        if (owner !== session) {
            cache.clear()
            owner = session
        }
        return cache.getOrPut(id, load)
    }

    @Synchronized
    fun clear() {
        cache.clear()
        owner = null
    }

    companion object {
        fun fetch(id: Int, appInfo: (Int, Long) -> String?, tokens: (Int) -> String?): JSONObject {
            // The access token arrives as an unsigned decimal string; apps without one use 0.
            val token = tokens(id)?.let { JSONObject(it).optJSONObject("appTokens")?.optString("$id")?.toULongOrNull()?.toLong() } ?: 0L
            return JSONObject(appInfo(id, token) ?: error("Steam app info request timed out. Try again."))
        }
    }
}
