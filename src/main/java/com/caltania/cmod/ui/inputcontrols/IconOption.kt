/*
 * Pairs an icon id and optional file path with its loaded bitmap.
 */
package com.caltania.cmod.ui.inputcontrols

import androidx.compose.ui.graphics.ImageBitmap

data class IconOption(
    val id: Int,
    val path: String?,
    val bitmap: ImageBitmap,
)
