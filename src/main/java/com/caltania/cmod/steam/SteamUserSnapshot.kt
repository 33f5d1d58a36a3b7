/*
 * Holds a user's profile plus owned and achievement entries keyed by Int, each field defaulting to
 * empty.
 */
package com.caltania.cmod.steam

import org.json.JSONObject

data class SteamUserSnapshot(
    val profile: JSONObject = JSONObject(),
    val owned: Map<Int, JSONObject> = emptyMap(),
    val achievements: Map<Int, List<SteamUserData.Achievement>> = emptyMap(),
)
