/*
 * Binds an entry's artwork into an ImageView through Glide and sets the entry title as the content
 * description. The store icon serves as both placeholder and error image.
 */
package com.caltania.cmod.storage

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.caltania.cmod.R

class StorageImageLoader(
    private val entry: StorageEntry,
) : (ImageView) -> Unit {
    override fun invoke(image: ImageView) {
        image.contentDescription = entry.target.title
        val source = entry.target.source
        // Store icon shown while loading and when the artwork fails
        val placeholder =
            when (source) {
                "gog" -> R.drawable.ic_gog
                "itch" -> R.drawable.ic_itch
                else -> R.drawable.ic_steam
            }
        Glide
            .with(image)
            .load(entry.target.artwork.takeIf { it.isNotBlank() })
            .placeholder(placeholder)
            .error(placeholder)
            .into(image)
    }
}
