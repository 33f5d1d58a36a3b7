/*
 * Picks a game's artwork bitmap through a chain of fallbacks, going to the network only when there
 * is no cached image or caller bitmap and a Steam id is known.
 */
package com.caltania.cmod.ui.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bumptech.glide.Glide
import java.util.concurrent.TimeUnit

// Tries the local cache, then the given fallback, then the Steam store header image.
internal fun loadArtwork(
    artworkPath: String?,
    fallback: Bitmap?,
    steamId: Int?,
    context: Context,
): Bitmap? =
    LibraryImageCache.load(artworkPath)
        ?: fallback
        ?: steamId?.let { id ->
            runCatching {
                val target = Glide.with(context)
                    .downloadOnly()
                    .load("https://shared.steamstatic.com/store_item_assets/steam/apps/$id/header.jpg")
                    .submit()
                try {
                    // The get call blocks the calling thread for up to 20 seconds, and a timeout
                    // or failed download is caught by runCatching and becomes null.
                    BitmapFactory.decodeFile(target.get(20, TimeUnit.SECONDS).path)
                } finally {
                    // Clearing in finally releases the Glide request whether decoding succeeded or
                    // threw.
                    Glide.with(context).clear(target)
                }
            }.getOrNull()
        }
