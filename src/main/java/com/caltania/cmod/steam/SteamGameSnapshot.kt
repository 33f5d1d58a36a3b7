/*
 * Immutable snapshot of one game's state: a readiness flag, info JSON, and optional play data and
 * achievements.
 */
package com.caltania.cmod.steam

import org.json.JSONObject

data class SteamGameSnapshot(
    val ready: Boolean = false,
    val info: JSONObject = JSONObject(),
    val play: JSONObject? = null,
    val achievements: List<SteamUserData.Achievement>? = null,
)
