/*
 * Supplies the store screens' shared look: a theme wrapper, a gradient background modifier and an
 * outlined section card. StoreTheme nests a MaterialTheme inside WinZTheme and overrides part of
 * its color scheme. StoreSection reads its container color from whichever colorScheme is active,
 * so it shows the store palette only when composed inside StoreTheme's content.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caltania.cmod.ui.theme.WinZTheme

@Composable
fun StoreTheme(content: @Composable () -> Unit) {
    WinZTheme {
        // colorScheme is read inside WinZTheme, so copy keeps every WinZTheme color role except
        // the twelve below; typography and shapes are not passed, so they are inherited too.
        MaterialTheme(
            colorScheme =
                MaterialTheme.colorScheme.copy(
                    primary = Color(0xFF338FFF),
                    onPrimary = Color.White,
                    primaryContainer = Color(0xFF164C85),
                    onPrimaryContainer = Color.White,
                    background = Color(0xFF090F19),
                    onBackground = Color(0xFFF1F5FC),
                    surface = Color(0xFF111A27),
                    onSurface = Color(0xFFF1F5FC),
                    surfaceVariant = Color(0xFF182332),
                    onSurfaceVariant = Color(0xFFB6C1D1),
                    outline = Color(0xFF495568),
                    outlineVariant = Color(0xFF293748),
                ),
            content = content,
        )
    }
}

/**
 * linearGradient spreads the four colors evenly from top-left to bottom-right at 0, 1/3, 2/3 and
 * 1; the repeated middle color makes the central third a flat band.
 */
fun Modifier.storeBackground(): Modifier =
    background(
        Brush.linearGradient(
            listOf(
                Color(0xFF142C49),
                Color(0xFF090F19),
                Color(0xFF090F19),
                Color(0xFF103963),
            ),
        ),
    )

@Composable
fun StoreSection(content: @Composable ColumnScope.() -> Unit) {
    // The 0.86 alpha lets content drawn behind the card, such as storeBackground, show through
    // slightly.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors =
            CardDefaults.outlinedCardColors(
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.86f),
            ),
        content = content,
    )
}
