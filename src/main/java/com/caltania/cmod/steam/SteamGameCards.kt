package com.caltania.cmod.steam

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.library.LibraryItem
import com.caltania.cmod.ui.uiStr
import java.io.File

/** The sort values of the grid header; sortSteamLibrary reads Recent and orders anything else by name. */
internal const val SORT_DEFAULT = ""
internal const val SORT_NAME = "Name"
internal const val SORT_RECENT = "Recent"

internal typealias AchievementItem = SteamUserData.Achievement

/** An installed game opens its page; any other shows the game sheet. */
internal fun OpenGameCardAction(context: Context, id: Int, openGame: (Int) -> Unit): () -> Unit =
    GameTileClickAction(File(context.filesDir, "steam-library/$id.json").isFile, openGame, id, context)

/** The game's name (its id when it is not in the library) and how many of its achievements are unlocked. */
@Composable
internal fun ColumnScope.GameCardDetails(apps: List<LibraryItem>, id: Int, achs: List<AchievementItem>) {
    Text(
        apps.firstOrNull { it.id == "steam-$id" }?.name ?: id.toString(),
        Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.titleSmall,
    )
    Text(
        uiStr(R.string.steam_ui_ach_count, achs.count { it.unlocked }, achs.size),
        Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
