/*
 * Clears the view through Glide, cancelling any load bound to it.
 */
package com.caltania.cmod.storage

import android.widget.ImageView
import com.bumptech.glide.Glide

object StorageImageReset : (ImageView) -> Unit {
    override fun invoke(image: ImageView) {
        Glide.with(image).clear(image)
    }
}
