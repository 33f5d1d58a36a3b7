/*
 * Creates ImageViews that center-crop, so images fill the view and any overflow is cut off.
 */
package com.caltania.cmod.storage

import android.content.Context
import android.widget.ImageView

object StorageImageViewFactory : (Context) -> ImageView {
    override fun invoke(it: Context): ImageView = ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
}
