// Stand-in for the native Steam client's authentication result (see LudashiSteamSession.kt).
package com.caltania.cmod.feature.stores.steam.ludashisteam

class LudashiAuthResult(
    val success: Boolean,
    val refreshToken: String,
    val accountName: String,
    val steamId: Long,
    val hadRemoteInteraction: Boolean,
    val errorMessage: String,
)
