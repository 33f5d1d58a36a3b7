/*
 * Lists the image URLs to try for a piece of Steam artwork and chains them into one Glide request.
 * A shared-CDN store asset URL expands to itself, the same file on the Akamai host, and then the
 * header image on each host, while any other URL stays alone. The request loads these in order,
 * falling through to a bundled icon.
 */
package com.caltania.cmod.steam

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.caltania.cmod.R

object SteamArtwork {
    private val sharedSteamAsset =
        Regex("""https://shared\.steamstatic\.com/store_item_assets/steam/apps/(\d+)/([^/?]+)$""")

    fun urls(url: String): List<String> {
        val match = sharedSteamAsset.matchEntire(url) ?: return listOf(url)
        val appId = match.groupValues[1]
        val fileName = match.groupValues[2]
        val akamai = "https://cdn.akamai.steamstatic.com/steam/apps/$appId"
        return listOf(
            url,
            "$akamai/$fileName",
            "https://shared.steamstatic.com/store_item_assets/steam/apps/$appId/header.jpg",
            "$akamai/header.jpg",
        ).distinct()
    }

    fun request(context: Context, url: String): RequestBuilder<Drawable> {
        val requested = Glide.with(context)
        var request: RequestBuilder<Drawable>? = null
        // Built from the last candidate backwards so each URL falls back to the next one,
        // and the final one to the Steam icon.
        for (url in urls(url).asReversed()) {
            val next = requested.load(url)
            request = request?.let(next::error) ?: next.error(R.drawable.ic_steam)
        }
        return request!!
    }
}
