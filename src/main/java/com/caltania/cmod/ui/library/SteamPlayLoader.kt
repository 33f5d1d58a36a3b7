/*
 * Looks up a game's Steam user data as JSON, or gives null when there is no Steam id.
 */
package com.caltania.cmod.ui.library

import android.content.Context
import com.caltania.cmod.steam.SteamUserData
import org.json.JSONObject

internal fun loadSteamPlay(steamId: Int?, context: Context): JSONObject? =
    steamId?.let { SteamUserData.game(context, it) }
