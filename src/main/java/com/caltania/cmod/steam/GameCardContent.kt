/*
 * Draws the body of a library game card: the Steam header art for the app id, then a row with the
 * name, a status line and an action button. The status prefers playtime from the owned-games map
 * and otherwise shows installed or not-installed text. The button's click handler and icon both
 * depend on whether the game is installed.
 */
package com.caltania.cmod.steam

import android.content.Context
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.library.LibraryItem
import com.caltania.cmod.ui.uiStr
import org.json.JSONObject

@Composable
internal fun ColumnScope.GameCardContent(
    id: Int,
    isInstalled: Boolean,
    openGame: (Int) -> Unit,
    context: Context,
    app: LibraryItem,
    owned: Map<Int, JSONObject>,
) {
    SteamArt(
        "https://shared.steamstatic.com/store_item_assets/steam/apps/$id/header.jpg",
        Modifier.fillMaxWidth().padding(6.dp).aspectRatio(2.139535f).clip(RoundedCornerShape(12.dp)),
    )
    Row(
        Modifier.fillMaxWidth().padding(start = 10.dp, end = 6.dp, bottom = 8.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(app.name, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            // JSONObject.optLong yields 0 when the key is missing, so playtime is null only when
            // the id is absent from owned, and an owned game without recorded time shows 0.0 h.
            val playtime = owned[id]?.optLong("playtimeForever")
            // Playtime is stored in minutes; shown in hours
            val status = playtime?.let { "◷ ${"%.1f".format(it / 60.0)} h" } ?: run {
                if (isInstalled) uiStr(R.string.steam_ui_installed_game) else uiStr(R.string.steam_ui_not_installed)
            }
            Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // Keying remember on all four inputs rebuilds the click handler only when one of them
        // changes.
        IconButton(remember(isInstalled, openGame, id, context) { GameRowClickAction(isInstalled, openGame, id, context) }) { GameActionIcon(isInstalled) }
    }
}
