/*
 * Draws one game card: a native view shows the cover art, and below it a row holds the title, an
 * installed or not-installed label and an icon button that runs the game's action. invoke is meant
 * to run inside a column. It reads stateDelegate.value during composition, so the label and icon
 * are recomposed when the shared GogState changes.
 */
package com.caltania.cmod.gog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.caltania.cmod.ui.uiStr
import java.io.File

/** Card body: cover art + title + install status + action button. */
internal class GogCardContent(
    private val cachedArt: File?,
    private val game: GogGame,
    private val activity: com.caltania.cmod.gog.GogActivity,
    private val stateDelegate: State<GogState>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The update callback is remembered on cachedArt and game, so AndroidView gets a new one
        // only when either of them changes. GogCardReset runs when the view is released.
        AndroidView(factory = GogCardFactory, modifier = Modifier.fillMaxWidth().padding(6.dp).aspectRatio(2.139535f, false).clip(RoundedCornerShape(12.dp)), onRelease = GogCardReset, update = remember(cachedArt, game) { GogCardUpdate(cachedArt, game) })
        Row(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 6.dp, bottom = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives this text column all the width the icon button leaves, so a long
            // title is cut with an ellipsis instead of pushing the button out.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(game.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                // A game counts as installed when its id is a key in the installed map; the value
                // stored under that key is not looked at here.
                val tmpString = uiStr(if (stateDelegate.value.installed.containsKey(game.id)) com.caltania.cmod.R.string.gog_installed else com.caltania.cmod.R.string.gog_not_installed)
                Text(tmpString, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // Icon + tap-to-action.
            IconButton(onClick = remember(activity, game) { GogGameAction(activity, game) }) {
                GogGameIconContent(game, stateDelegate)
            }
        }
    }
}
