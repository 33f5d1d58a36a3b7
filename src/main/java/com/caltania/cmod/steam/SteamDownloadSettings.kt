package com.caltania.cmod.steam

import android.content.Context

/** Download speed tier, 0 slow to 3 blazing, as connection and worker counts for the client. */
object SteamDownloadSettings {
    fun tier(context: Context): Int =
        context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).getInt("download-tier", 1).coerceIn(0, 3)

    fun setTier(context: Context, tier: Int) =
        context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).edit().putInt("download-tier", tier.coerceIn(0, 3)).apply()

    /** Parallel CDN connections. */
    fun network(tier: Int): Int = 2 shl tier

    /** Threads that decompress and write chunks. */
    fun processing(tier: Int): Int = tier + 1
}
