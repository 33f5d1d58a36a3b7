/*
 * Fills a lazy grid with one page of library cards: the apps list is searched by name, sorted by
 * the chosen mode, filtered by install state, then cut into pages of twelve. Search text, sort
 * mode, filter and page index come from state objects owned by the caller; this body reads them
 * and never writes them back. Each card opens its game on tap and shows a portrait only when
 * LaunchGraphicsCache returns a path for it.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.caltania.cmod.R
import com.caltania.cmod.ui.library.LibraryItem
import com.caltania.cmod.ui.uiStr
import org.json.JSONObject

/** Renders the library grid body; each game is a tappable card. */
private fun LazyGridScope.buildGridContent(
    games: List<LibraryItem>,
    snapshot: SteamUiSnapshot,
    libraryProfile: JSONObject,
    apps: List<LibraryItem>,
    installedCount: Int,
    expanded: androidx.compose.runtime.MutableState<Boolean>,
    showFilter: androidx.compose.runtime.MutableState<Boolean>,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    page: androidx.compose.runtime.MutableIntState,
    sortMode: androidx.compose.runtime.MutableState<String>,
    filter: androidx.compose.runtime.MutableState<String>,
    onOpenGame: (LibraryItem) -> Unit,
    context: android.content.Context,
    extras: Map<LibraryItem, JSONObject>,
) {
    val countApps = apps
    // Search is a case-insensitive substring match and a blank query keeps everything; any sort
    // mode not listed falls back to ascending name order, and any filter value not listed keeps
    // the whole list.
    val filtered = countApps
        .filter { a -> searchQuery.value.isBlank() || a.name.contains(searchQuery.value, true) }
        .let { list ->
            when (sortMode.value) {
                "Name Z-A"   -> list.sortedByDescending { it.name }
                "Playtime"   -> list.sortedByDescending { libraryProfileLaunchMillis(extras[it]) }
                "Last Played"-> list.sortedByDescending { libraryProfileLaunchMillis(extras[it]) }
                "Developer"  -> list.sortedByDescending { it.gameSource?.name ?: it.source.name }
                "Recently Added"->list.sortedByDescending { it.sortOrder }
                else         -> list.sortedBy { it.name }
            }
        }
        .let { list ->
            when (filter.value) {
                "Installed Only" -> list.filter { it.containerName == "Steam \u00b7 Installed" }
                "Not Installed"  -> list.filter { it.containerName != "Steam \u00b7 Installed" }
                else -> list
            }
        }
    val perPage = 12
    // Ceiling division with a floor of one: 25 items give (25 + 11) / 12 = 3 pages, and 0 items
    // still give 1, so the clamp range below never turns empty.
    val totalPages  = maxOf(1, (filtered.size + perPage - 1) / perPage)
    // A stale index is clamped for display only, so page 5 with 3 pages shows the last page while
    // the state keeps holding 5.
    val currentPage = page.intValue.coerceIn(0, totalPages - 1)
    // Page 2 drops 24 items and takes up to 12, so with 25 items it shows only the last one.
    val pageItems   = filtered.drop(currentPage * perPage).take(perPage)

    // The empty message spans the full row width so it is not squeezed into one grid cell.
    if (filtered.isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) { Text(uiStr(R.string.steam_ui_no_steam_library_entry_matches_library_none)) }
    } else {
        // Keys come from item ids, which must be unique within the page because the lazy grid
        // rejects duplicate keys.
        items(items = pageItems, key = { it.id }, span = { GridItemSpan(1) }) { game ->
            OutlinedCard(modifier = Modifier.fillMaxSize().clickable { onOpenGame(game) }) {
                Column {
                // The portrait lookup runs during composition for every visible card; a null path
                // leaves a text-only card.
                val gImgPath = LaunchGraphicsCache.ensurePortrait(context, game)
                if (gImgPath != null) {
                    AsyncImage(
                        model = gImgPath,
                        contentDescription = game.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(0.667f),
                    )
                }
                Column(Modifier.padding(8.dp)) {
                Text(game.name, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
                if (game.gameSource != null) {
                    Text(
                        text = game.gameSource.name,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                }
                }
            }
        }
    }
}
