/*
 * Provides five rounded-corner shapes, with radii from 4 dp to 22 dp applied equally to all four
 * corners.
 */
package com.caltania.cmod.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * WinZ shape scale.
 */
object WinZShapes {
    val extraSmall = RoundedCornerShape(4.dp)
    val small = RoundedCornerShape(10.dp)
    val medium = RoundedCornerShape(14.dp)
    val large = RoundedCornerShape(18.dp)
    val extraLarge = RoundedCornerShape(22.dp)
}
