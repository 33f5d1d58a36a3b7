package com.caltania.cmod.steam

object SteamIds {
    /** Capsule art of [artworkId], shown for [appId]'s download. */
    fun iconUrl(appId: Int, artworkId: Int): String =
        "https://shared.steamstatic.com/store_item_assets/steam/apps/${artworkId.takeIf { it > 0 } ?: appId}/library_600x900_2x.jpg"
}
