/*
 * Maps each selectable theme type to a Material 3 colour scheme and defines the shared typography
 * and shapes. Every dark theme goes through one helper that sets only primary, background and
 * surfaceVariant, and gives surface the background colour. WinZTheme wraps a whole screen in
 * WinZOverlayTheme and paints a Surface in the background colour in effect inside that wrapper.
 */
package com.caltania.cmod.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The colour scheme of each selectable theme. */
fun CaltaniaThemeType.caltaniaColorScheme(): ColorScheme = when (this) {
    // Only primary is set here, so every other role keeps the lightColorScheme defaults.
    CaltaniaThemeType.WHITE -> lightColorScheme(primary = Color(0xFF2F6FDE))
    CaltaniaThemeType.BLACK -> darkScheme(Color(0xFF7FA7F5), Color(0xFF16181C), Color(0xFF1F2227))
    // AMOLED has the same primary as BLACK and differs only in its background and surfaceVariant
    // colours.
    CaltaniaThemeType.AMOLED -> darkScheme(Color(0xFF7FA7F5), Color.Black, Color(0xFF101010))
    CaltaniaThemeType.BLUE -> darkScheme(Color(0xFF5FB4FF), Color(0xFF0F1826), Color(0xFF172438))
    CaltaniaThemeType.RED -> darkScheme(Color(0xFFFF7A6E), Color(0xFF1C1213), Color(0xFF2A1A1C))
    CaltaniaThemeType.PURPLE -> darkScheme(Color(0xFFC49BFF), Color(0xFF17121F), Color(0xFF231B2F))
}

/**
 * Surface takes the background colour, so surfaces blend into the screen; every other role keeps
 * the darkColorScheme defaults.
 */
private fun darkScheme(primary: Color, background: Color, surfaceVariant: Color) = darkColorScheme(
    primary = primary,
    background = background,
    surface = background,
    surfaceVariant = surfaceVariant,
)

val CaltaniaTypography = Typography()

/**
 * Each of the five Material shape sizes is copied from WinZShapes, so Material components get the
 * same corners as WinZ ones.
 */
val CaltaniaShapes = Shapes(
    extraSmall = WinZShapes.extraSmall,
    small = WinZShapes.small,
    medium = WinZShapes.medium,
    large = WinZShapes.large,
    extraLarge = WinZShapes.extraLarge,
)

/** The theme of a whole screen: the overlay theme over the scheme's background. */
@Composable
fun WinZTheme(content: @Composable () -> Unit) {
    WinZOverlayTheme {
        // MaterialTheme.colorScheme is read inside WinZOverlayTheme, so the background follows the
        // scheme that wrapper supplies.
        Surface(color = MaterialTheme.colorScheme.background, content = content)
    }
}
