package com.caltania.cmod.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * WinZ spacing scale.
 */
object WinZSpacing {
    val SM = 8.dp
    val MD = 12.dp
    val LG = 20.dp
}

/**
 * Lines drawn on the translucent (glass) panels.
 */
object Glass {
    val lineStrong = Color.White.copy(alpha = 0.28f)
}
