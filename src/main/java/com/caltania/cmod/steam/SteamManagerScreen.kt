/*
 * Draws the Steam screen: a header with refresh and menu actions, a scrollable row of tab chips,
 * status banners, then the content of the chosen tab. Each tab shows one of three things: the
 * active download, a per-game achievement list, or a filtered and sorted grid of library or demo
 * tiles. Session data comes in as a SteamUiSnapshot and is only read. Buttons call SteamSession
 * and SteamUserData directly or go through the openGame and signOut callbacks. Tab, search text,
 * grid mode and sort choice are kept in saveable Compose state, so they survive recreation. The
 * two menu flags use plain remember and close after recreation.
 */
package com.caltania.cmod.steam

import android.content.Intent
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DownloadDone
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.caltania.cmod.R
import com.caltania.cmod.ui.theme.ThemedDialog
import com.caltania.cmod.ui.theme.ThemedDialogTitle
import com.caltania.cmod.ui.uiStr
import org.json.JSONObject
import java.io.File

/**
 * Everything is derived again on each recomposition from the snapshot, the saved local state and
 * the remembered libraries. Tab values 0, 2 and 4 share one grid branch, while 1 and 3 have their
 * own layouts. initialTab is clamped to 0..4, so an out-of-range value such as 7 opens the demos
 * tab.
 */
@Composable
fun SteamManagerScreen(
    state: SteamUiSnapshot,
    initialTab: Int,
    onBack: () -> Unit,
    signOut: () -> Unit,
    openGame: (Int) -> Unit,
) {
    val context = LocalContext.current

    // Tabs: 0 games, 1 downloads, 2 installed, 3 achievements, 4 demos.
    var tab by rememberSaveable { mutableIntStateOf(initialTab.coerceIn(0, 4)) }
    var query by rememberSaveable { mutableStateOf("") }
    var searchVisible by rememberSaveable { mutableStateOf(false) }
    var gridView by rememberSaveable { mutableStateOf(true) }
    var menuOpen by remember { mutableStateOf(false) }
    var sortMenuOpen by remember { mutableStateOf(false) }

    // Holds the name of a SteamLibraryOrdering entry as a plain string. It is set only from the
    // sort menu, and both sortSteamLibrary and steamSortLabel receive this name.
    var sortBy by rememberSaveable { mutableStateOf("Recent") }
    val library = rememberSteamLibrary(context, state.library)
    // The same source list is remembered a second time, with a flag for whether the demos tab is
    // selected and the tag "demo". This demo list is used only when tab is 4.
    val demoLibrary = rememberSteamLibrary(context, state.library, tab == 4, "demo")

    // The installed total comes from an exact match on the container name "Steam · Installed". The
    // tab 2 filter and the tile click use the same literal, so all three must change together. It
    // is recounted only when a different library list instance arrives.
    val installedCount = remember(library) { library.count { it.containerName == "Steam \u00b7 Installed" } }
    val userSnapshot = rememberSteamUserSnapshot(context)
    val profile = userSnapshot.profile
    val owned = userSnapshot.owned
    val achievements = userSnapshot.achievements

    // The effect is keyed on signedIn and libraryLoading only. The profile therefore refreshes
    // once a signed-in library load finishes, and is skipped if a game is running at that moment.
    // It does not re-run later when gameActive turns false.
    LaunchedEffect(state.signedIn, state.libraryLoading) {
        if (state.signedIn && !state.libraryLoading && !state.gameActive) {
            SteamUserData.refreshProfile(context)
        }
    }

    // Only horizontal display-cutout insets are applied. imePadding lifts the whole column,
    // including the search field in the grid, above the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(MaterialTheme.colorScheme.primary.copy(alpha = 0.09f), MaterialTheme.colorScheme.background),
                ),
            )
            .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal))
            .imePadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_ui_back)) }
            Icon(painterResource(R.drawable.ic_steam), null, Modifier.size(38.dp))
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text("Steam", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(
                    uiStr(R.string.steam_ui_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // When signed in, this retries the library and refreshes the profile with the extra
            // true argument. When signed out, it reconnects instead. The button is disabled while
            // a game is active or a download runs.
            IconButton({ if (state.signedIn) {
                SteamSession.retryLibrary()
                SteamUserData.refreshProfile(context, true)
            } else SteamSession.reconnect() }, enabled = !state.gameActive && !state.downloading) { Icon(
                Icons.Filled.Refresh,
                stringResource(R.string.steam_cd_refresh_library),
            ) }
            Box {
                IconButton({ menuOpen = true }) { Icon(painterResource(R.drawable.ic_more), stringResource(R.string.steam_cd_more)) }
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    DropdownMenuItem({ Text(uiStr(R.string.steam_ui_friends)) }, {
                        menuOpen = false
                        // The friends list opens as a separate activity started from the
                        // composable's context, not as a tab of this screen.
                        context.startActivity(Intent(context, SteamFriendsActivity::class.java))
                    })
                    DropdownMenuItem({ Text(uiStr(R.string.steam_ui_sign_out)) }, { menuOpen = false; signOut() })
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip carries its tab value, which is not its position. Demos (4) is shown
            // second, so the visual order is 0, 4, 1, 2, 3 while the when block below dispatches
            // on the value.
            listOf(
                Triple(0, uiStr(R.string.steam_ui_games), Icons.Outlined.SportsEsports),
                Triple(4, uiStr(R.string.steam_ui_demos), Icons.Outlined.SportsEsports),
                Triple(1, uiStr(R.string.steam_ui_downloads), Icons.Outlined.Download),
                Triple(2, uiStr(R.string.steam_ui_installed), Icons.Outlined.DownloadDone),
                Triple(3, uiStr(R.string.steam_ui_achievements), Icons.Outlined.EmojiEvents),
            ).forEach { (index, title, icon) ->
                FilterChip(tab == index, { tab = index }, label = { Text(title) }, leadingIcon = {
                    Icon(icon, null, Modifier.size(20.dp))
                })
            }
        }
        HorizontalDivider(Modifier.padding(top = 8.dp))

        // Connection status while restoring, or while signed out with a saved account.
        if (state.restoring || (!state.signedIn && state.savedAccount)) {
            // This status row appears while a session restore runs, or when signed out with a
            // saved account.
            Row(
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(steamStatusText(state.status), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // During a restore a spinner replaces the action. Otherwise Retry reconnects,
                // except while a game is active, when the row shows only the status text.
                if (state.restoring) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else if (!state.gameActive) {
                    TextButton({ SteamSession.reconnect() }) { Text(uiStr(R.string.steam_ui_retry)) }
                }
            }
        }

        // The loading banner wins over the error text, so an error stays hidden until loading
        // ends. Nothing shows when signed out, even if libraryError is set and loading is flagged.
        if (state.signedIn && state.libraryLoading) {
            Column(
                Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    uiStr(R.string.steam_ui_loading_library, state.libraryProgress),
                    style = MaterialTheme.typography.labelMedium,
                )
                // libraryProgress is read as a percentage, so 45 becomes 0.45 of the bar. The
                // lambda form reads the value at draw time.
                LinearProgressIndicator(
                    progress = { state.libraryProgress / 100f },
                    Modifier.fillMaxWidth(),
                )
            }
        } else if (state.libraryError.isNotEmpty()) {
            Text(
                state.libraryError,
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }

        // Tab 1 shows the downloads list and tab 3 the achievements list. Every other value (0
        // games, 2 installed, 4 demos) falls to the shared grid.
        when (tab) {
            1 -> SteamDownloadsScreen(
                state,
                openGame,
                Modifier.weight(1f),
            )

            3 -> LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The achievements tab shows the same account card, with counts taken from the
                // full library rather than the demo list.
                item { SteamAccountCard(profile, state.signedIn, library.size, installedCount) }
                item {
                    Text(
                        uiStr(R.string.steam_ui_achievements),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                item { HorizontalDivider() }
                // Keys of the achievements map are app ids. A row shows the library name found
                // under id "steam-<appId>" and falls back to the bare number, for example 440,
                // when that game is not in the library. The count is the size of that app's entry,
                // or 0 if it is absent.
                items(achievements.keys.toList()) { appId ->
                    val game = library.firstOrNull { it.id == "steam-$appId" }
                    Row(
                        Modifier.fillMaxWidth().clickable { openGame(appId) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            game?.name ?: appId.toString(),
                            Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            achievements[appId].orEmpty().size.toString(),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }

            else -> {
                // The demos tab swaps in the demo list, and every later step works the same on
                // either list.
                val effectiveLibrary = if (tab == 4) demoLibrary else library
                // The name check is case-insensitive, and an empty query keeps every entry. Only
                // tab 2 adds the installed-container test. With query "por" on tab 0, "Portal"
                // stays; on tab 2 it stays only if it is installed.
                val filtered = remember(effectiveLibrary, query, tab) {
                    effectiveLibrary
                        .filter { it.name.contains(query, true) && (tab != 2 || it.containerName == "Steam \u00b7 Installed") }
                }
                // Sorting runs again only when the filtered list, the owned data or the sort name
                // changes, not on every recomposition.
                val sorted = remember(filtered, owned, sortBy) { sortSteamLibrary(filtered, owned, sortBy) }
                // Grid mode fits as many columns of at least 160dp as the width allows. List mode
                // forces one column, and the same cards fill the full width.
                LazyVerticalGrid(
                    columns = if (gridView) GridCells.Adaptive(160.dp) else GridCells.Fixed(1),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The account card and the controls take full lines with fixed keys, so they
                    // stay first whatever the grid's column count.
                    item(key = "account", span = { GridItemSpan(maxLineSpan) }) {
                        SteamAccountCard(profile, state.signedIn, library.size, installedCount)
                    }
                    item(key = "controls", span = { GridItemSpan(maxLineSpan) }) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Spacer(Modifier.weight(1f))
                                IconButton({ searchVisible = !searchVisible }) { Icon(Icons.Filled.Search, null) }
                                IconButton({ gridView = !gridView }) { Icon(Icons.Filled.GridView, null) }
                                Box {
                                    IconButton({ sortMenuOpen = true }) { Icon(Icons.AutoMirrored.Filled.Sort, null) }
                                    DropdownMenu(sortMenuOpen, { sortMenuOpen = false }) {
                                        // Every ordering entry gets a menu item. Picking one
                                        // stores its name and closes the menu, and the new name
                                        // re-sorts the list through the remember keys above.
                                        SteamLibraryOrdering.entries.forEach { ordering ->
                                            DropdownMenuItem({ Text(steamSortLabel(ordering.name)) }, {
                                                sortBy = ordering.name
                                                sortMenuOpen = false
                                            })
                                        }
                                    }
                                }
                            }
                            // Closing the field also clears the query, so hiding search always
                            // restores the unfiltered list. Only toggling the search icon leaves
                            // the query in place.
                            if (searchVisible) {
                                OutlinedTextField(
                                    query,
                                    { query = it },
                                    Modifier.fillMaxWidth(),
                                    singleLine = true,
                                    label = { Text(uiStr(R.string.steam_ui_search_games)) },
                                    trailingIcon = {
                                        IconButton({ query = ""; searchVisible = false }) {
                                            Icon(
                                                Icons.Filled.Close,
                                                stringResource(R.string.common_ui_collapse),
                                            )
                                        }
                                    },
                                )
                            }
                        }
                    }
                    // Tiles are keyed by entry id, so the grid keeps item identity when sorting or
                    // filtering moves them. A click resolves the app id from the shortcut path and
                    // does nothing if none is found. Otherwise it builds a GameTileClickAction
                    // with the installed flag and invokes it at once.
                    items(sorted, { it.id }) { LibraryGameCard(it, onClick = { SteamLibrary.appId(it.shortcutPath)?.let { id -> GameTileClickAction(it.containerName == "Steam \u00b7 Installed", openGame, id, context)() } }) }
                    // The empty state is held back while a load is running, so a list that is
                    // still filling does not flash it. Its title depends on the current tab, and
                    // its action retries the library load.
                    if (sorted.isEmpty() && !state.libraryLoading) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            EmptyState(
                                title = tab.emptyTitle(),
                                body = uiStr(R.string.steam_ui_empty_body_owned),
                                icon = Icons.Outlined.SportsEsports,
                                action = uiStr(R.string.steam_ui_retry),
                                onAction = { SteamSession.retryLibrary() },
                            )
                        }
                    }
                }
            }
        }
    }

}

/**
 * Hosts a platform ImageView whose tag records the last requested URL. A recomposition with the
 * same URL therefore starts no new Glide load, and only a changed URL replaces the image. When the
 * view leaves composition, its pending request is cleared through the application context.
 */
@Composable
fun SteamArt(url: String, modifier: Modifier) {
    AndroidView(
        factory = { ctx -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
        modifier = modifier,
        onRelease = { view -> Glide.with(view.context.applicationContext).clear(view) },
        update = {
            if (it.tag != url) {
                // The tag is set before the request starts, so a recomposition during loading with
                // the same URL does not start a duplicate.
                it.tag = url
                SteamArtwork.request(it.context, url).into(it)
            }
        },
    )
}

/** Downloads tab with the live progress card of the active app. */
@Composable
private fun SteamDownloadsScreen(
    state: SteamUiSnapshot,
    openGame: (Int) -> Unit,
    modifier: Modifier,
) {
    // Shows the live status label, then either the active app's progress card or a message that
    // nothing is downloading. A confirmation dialog is drawn outside the list.
    val context = LocalContext.current
    val id = state.id
    // Keyed by the active app id, so a pending confirmation resets when a different app becomes
    // active.
    var confirmRemove by remember(id) { mutableStateOf(false) }
    // An app counts as downloaded when its JSON file exists under steam-library in the app's files
    // directory. This check hits the file system again on every recomposition, and an id of 0 or
    // below is never treated as downloaded.
    val downloaded = state.id > 0 && File(context.filesDir, "steam-library/${state.id}.json").isFile
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                uiStr(R.string.steam_ui_status_live),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // With a positive id, the primary action pauses through SteamSession.cancel while
        // downloading, and opens the game otherwise. The remove button is shown only before the
        // library JSON exists, and is enabled only when no download runs.
        if (state.id > 0) {
            item {
                SteamProgressCard(
                    id = state.id,
                    icon = SteamIds.iconUrl(state.id, state.id),
                    title = state.name,
                    status = state.status,
                    progress = state.downloadProgress,
                    indeterminate = state.downloading || state.launching,
                    actionLabel = if (state.downloading) uiStr(R.string.steam_ui_pause) else uiStr(R.string.steam_ui_open),
                    actionIcon = if (state.downloading) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    onAction = {
                        if (state.downloading) SteamSession.cancel() else openGame(state.id)
                    },
                    enabled = !state.gameActive,
                    showRemove = !downloaded,
                    removeEnabled = !downloaded && !state.downloading,
                    onRemove = { confirmRemove = true },
                )
            }
        } else {
            item { Text(uiStr(R.string.steam_ui_no_active_download)) }
        }
    }
    // The dialog needs the same conditions that enable remove. If a download resumes or the file
    // appears, it disappears but confirmRemove stays true, so it returns once those conditions
    // hold again.
    if (confirmRemove && state.id > 0 && !downloaded && !state.downloading) {
        ThemedDialog({ confirmRemove = false }) {
            ThemedDialogTitle(uiStr(R.string.steam_download_cancel_delete))
            Text(
                uiStr(R.string.steam_download_cancel_confirm),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton({ confirmRemove = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
                TextButton({
                    // The flag is cleared before the paused download of this id is discarded, so
                    // the dialog closes even if the discard changes the snapshot.
                    confirmRemove = false
                    SteamSession.discardPaused(state.id)
                }) {
                    Text(uiStr(R.string.steam_ui_remove))
                }
            }
        }
    }
}

/**
 * Draws a one-row profile summary: an avatar or fallback icon, the player name, a connection dot
 * and label, then the two counters passed in. Both the grid and the achievements tab use it.
 */
@Composable
internal fun SteamAccountCard(profile: JSONObject, connected: Boolean, games: Int, installed: Int) {
    OutlinedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            val avatarHash = profile.optString("avatarHash")
            // A hash builds the avatar URL only if it is exactly 40 hex characters and passes the
            // character check. Anything else falls back to the bundled icon, including the empty
            // string that optString returns for a missing key.
            if (avatarHash.matches(Regex("[a-fA-F0-9]{40}")) && avatarHash.any { it != '0' })
                SteamArt("https://avatars.akamai.steamstatic.com/${avatarHash}_medium.jpg", Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)))
            else Icon(painterResource(R.drawable.ic_steam), null, Modifier.size(36.dp))
            Column(Modifier.weight(1f)) {
                // A missing or blank playerName shows the generic profile label instead of an
                // empty line.
                Text(profile.optString("playerName").ifBlank { uiStr(R.string.steam_ui_profile) }, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // This 6dp dot is green when connected and uses the muted variant colour when
                    // offline, matching the label beside it.
                    Box(
                        Modifier
                            .size(6.dp)
                            .background(
                                if (connected) Color(0xFF43A047) else MaterialTheme.colorScheme.onSurfaceVariant,
                                CircleShape,
                            ),
                    )
                    Text(
                        if (connected) uiStr(R.string.steam_ui_connected) else uiStr(R.string.steam_ui_offline),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // These show the games count first and the installed count second, each as a bold
            // number over a one-line label.
            listOf(games to uiStr(R.string.steam_ui_games), installed to uiStr(R.string.steam_ui_installed)).forEach {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(it.first.toString(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Text(
                        it.second,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
