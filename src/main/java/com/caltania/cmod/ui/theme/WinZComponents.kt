/*
 * Supplies the app's Material theme, color helpers named by role, and dialog building blocks.
 * WinZOverlayTheme installs UiStrings with the current context and then applies the color scheme
 * from CaltaniaThemeManager, along with the app typography and shapes. The color helpers read
 * whichever MaterialTheme is nearest at the call site. ThemedDialog places ThemedDialogSurface in
 * a platform Dialog, and callers put ThemedDialogTitle and ThemedDialogScrollBody inside the
 * surface's column content.
 */
package com.caltania.cmod.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltania.cmod.ui.UiStrings

@Composable
fun controlAccentColor(): Color = MaterialTheme.colorScheme.primary

@Composable
fun destructiveColor(): Color = MaterialTheme.colorScheme.error

@Composable
fun hairlineColor(): Color = MaterialTheme.colorScheme.outlineVariant

/**
 * copy replaces the alpha rather than multiplying it, so an opaque hairline becomes 0.55 alpha,
 * and an already translucent hairline also ends at 0.55.
 */
@Composable
fun dividerColor(): Color = hairlineColor().copy(alpha = .55f)

@Composable
fun sidebarCardFillColor(): Color = MaterialTheme.colorScheme.surfaceVariant

@Composable
fun sidebarRailHighlightColor(): Color = MaterialTheme.colorScheme.primaryContainer

@Composable
fun accentSwitchColors(): SwitchColors = SwitchDefaults.colors()

@Composable
fun WinZOverlayTheme(content: @Composable () -> Unit) {
    // This runs on every composition of the theme, before MaterialTheme composes its content, so
    // strings are installed before any content uses them.
    UiStrings.install(LocalContext.current)
    MaterialTheme(
        colorScheme = CaltaniaThemeManager.currentTheme().caltaniaColorScheme(),
        typography = CaltaniaTypography,
        shapes = CaltaniaShapes,
        content = content,
    )
}

/**
 * This is a plain value rather than a composable, so it stays 50% black whatever theme is active.
 */
val dialogScrimColor: Color = Color.Black.copy(alpha = 0.5f)

@Composable
fun isCompactDialogHeight(): Boolean = LocalConfiguration.current.screenHeightDp < 480

@Composable
fun ThemedDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(onDismissRequest = onDismissRequest) {
        ThemedDialogSurface(modifier = modifier, content = content)
    }
}

@Composable
fun ThemedDialogSurface(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // `entered` flips in LaunchedEffect so the surface fades and scales in
    // on its first composition.
    var entered by remember { mutableStateOf(false) }
    // Keyed on Unit, the effect runs once each time the surface enters composition. The first
    // frame therefore draws at alpha 0 and scale 0.96, and both values then animate to 1.
    LaunchedEffect(Unit) { entered = true }
    val animAlpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = WinZMotion.enter(duration = 160),
        label = "dialogAlpha",
    )
    val animScale by animateFloatAsState(
        targetValue = if (entered) 1f else 0.96f,
        animationSpec = WinZMotion.enter(duration = 160),
        label = "dialogScale",
    )

    Surface(
        modifier = modifier
            .widthIn(max = if (isCompactDialogHeight()) 560.dp else 420.dp)
            .graphicsLayer {
                alpha = animAlpha
                scaleX = animScale
                scaleY = animScale
            },
        shape = WinZShapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, hairlineColor()),
    ) {
        // This Column supplies the ColumnScope that ThemedDialogScrollBody needs for its weight
        // modifier.
        Column(
            modifier = Modifier.padding(20.dp),
            content = content,
        )
    }
}

@Composable
fun ThemedDialogTitle(
    text: String,
    leading: (@Composable () -> Unit)? = null,
) {
    // With no text and no leading content, nothing is drawn, not even the divider. Blank text with
    // a leading slot still draws the leading content and an empty Text.
    if (text.isBlank() && leading == null) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        leading?.let {
            it()
            Spacer(Modifier.width(10.dp))
        }
        Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    }
    // The vertical padding puts 12dp of space above and below the divider line.
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 12.dp),
        color = dividerColor(),
    )
}

// Scrolling body for dialog content that can exceed the dialog height, so it
// scrolls instead of clipping.
//
// `Modifier.weight()` is only available inside a `Column` scope, so this must be
// called from within one (e.g. inside `ThemedDialogSurface`'s `content` lambda).
@Composable
fun ColumnScope.ThemedDialogScrollBody(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With fill = false, the body can shrink to the height left over after its siblings but does
    // not stretch when its content is short, so a short dialog stays compact.
    Column(
        modifier = modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = verticalArrangement,
        content = content,
    )
}

// Tabular numerals for live readouts so digits don't jitter as values change.
fun TextStyle.tabularNumbers(): TextStyle = copy(fontFeatureSettings = "tnum")
