/*
 * Shows one store's screen, picked by the "store" intent extra, with Discover, Library, Downloads
 * and Installed tabs. The activity checks on create and on every resume that the store is enabled,
 * and tells StoreSessions to resume and to open the store session. The Compose screen collects the
 * store's state flow from StoreSessions and draws the list from it. User actions such as refresh,
 * login import, sign-out and settings go back through StoreSessions or start other store
 * activities. Filtering, sorting and tab choice are worked out locally from that shared state.
 */
package com.caltania.cmod.stores

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.DropdownMenu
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caltania.cmod.R
import com.caltania.cmod.steam.ImmersiveSteamActivity
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Host activity for one LudashiStore; it always reads the store from the "store" extra again
 * rather than keeping a field, so onCreate and onResume each look it up.
 */
class StoreActivity : ImmersiveSteamActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = LudashiStore.find(intent.getStringExtra("store"))
        // An unknown store id closes the activity at once. A store that is turned off sends the
        // user to its settings screen first and then closes, so the store UI is never shown for a
        // disabled store.
        if (store == null) finish() else if (!store.enabled(this)) { startActivity(Intent(this, StoreSettingsScreen::class.java).putExtra("store", store.id)); finish() }
        else {
            // The store is resumed for the library before its session is opened, and only then is
            // the content set, so the first collected state already belongs to an open session.
            StoreSessions.resumeForLibrary()
            StoreSessions.open(applicationContext, store)
            setContent { WinZTheme { Screen(store) } }
        }
    }

    /**
     * Runs after the user comes back, for example from StoreSettingsScreen. If the store was
     * turned off meanwhile the activity closes; otherwise the session is opened again.
     */
    override fun onResume() {
        super.onResume()
        StoreSessions.resumeForLibrary()
        LudashiStore.find(intent.getStringExtra("store"))?.let { if (!it.enabled(this)) finish() else StoreSessions.open(applicationContext, it) }
    }

    /**
     * Draws the whole store UI from the collected state plus local UI state: tab, query, grid
     * mode, menu and subtitle. Tab, query, grid mode and the game-opened flag survive recreation
     * through rememberSaveable; the menu and subtitle do not.
     */
    @Composable
    internal fun Screen(store: LudashiStore) {
        val state by StoreSessions.state(store).collectAsStateWithLifecycle()
        // Maps the incoming "tab" extra to the tab index (0 = discover)
        var tab by rememberSaveable { mutableIntStateOf(when (intent.getIntExtra("tab", -1)) { 0 -> 1; 1 -> 2; 2 -> 3; else -> 0 }) }
        // An empty query matches every title, because contains("") is true.
        var query by rememberSaveable { mutableStateOf("") }
        var gridMode by rememberSaveable { mutableStateOf(true) }
        var menu by remember { mutableStateOf(false) }
        var subtitle by remember { mutableStateOf("") }
        // Keyed on signedIn, so the subtitle is fetched again on IO after each sign-in or
        // sign-out; while it is blank the header falls back to the default library subtitle.
        LaunchedEffect(state.signedIn) { subtitle = withContext(Dispatchers.IO) { store.loadSubtitle(this@StoreActivity) } }
        // Saved so that a "game" extra opens its detail page only once, even after rotation
        // recreates the composition.
        var gameOpened by rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(Unit) { if (!gameOpened) { gameOpened = true; intent.getStringExtra("game")?.let { StoreDetailActivity.open(this@StoreActivity, store.id, it) } } }
        // The login screen's result is used only when it is RESULT_OK; then finishLogin runs
        // through StoreSessions.run for this store. A cancelled login changes nothing.
        val importer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { if (it.resultCode == RESULT_OK) StoreSessions.run(applicationContext, store) { finishLogin(this@StoreActivity, store) } }
        // Recomputed only when the games or installed maps change, not on every recomposition.
        val all = remember(state.games, state.installed) { StoreSessions.allGames(state) }
        // Keeps titles that contain the query, ignoring case, and on tab 3 only installed games.
        // Installed games sort first, then by title; for example, installed "Zed" comes before
        // uninstalled "Alpha".
        val filtered = remember(all, state.installed, tab, query) { all.filter { it.title.contains(query, true) && (tab != 3 || state.installed.containsKey(it.key)) }.sortedWith(compareByDescending<StoreGame> { state.installed.containsKey(it.key) }.thenBy { it.title }) }
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal))) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { finish() }) { Icon(painterResource(R.drawable.library_icon_return), null) }
                Icon(painterResource(store.icon), null, Modifier.size(40.dp), tint = Color.Unspecified)
                Spacer(Modifier.width(10.dp)); Column(Modifier.weight(1f)) { Text(store.title, style = MaterialTheme.typography.headlineLarge); Text(subtitle.ifBlank { uiStr(R.string.store_library_subtitle, store.title) }, style = MaterialTheme.typography.bodySmall) }
                // On Discover it forces a catalog reload. On the other tabs it refreshes only when
                // signed in and not busy, so a tap while busy does nothing. The button is disabled
                // while loading or while StoreSessions is paused.
                IconButton({ if (tab == 0) ItchCatalog.open(applicationContext, force = true) else if (state.signedIn && !state.busy) StoreSessions.refresh(applicationContext, store) }, enabled = !state.loading && !StoreSessions.paused) { Icon(painterResource(R.drawable.ic_refresh), null) }
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menu = true }) { Icon(painterResource(R.drawable.ic_design_icon), null) }
                    DropdownMenu(menu, { menu = false }) {
                        // Unlike the header button, this goes through StoreSessions.run and
                        // refreshNow and does not check signedIn or busy first.
                        UiDropdownItem(text = { Text(uiStr(R.string.main_refresh_library)) }, leadingIcon = painterResource(R.drawable.library_icon_refresh), onClick = { StoreSessions.run(applicationContext, store) { StoreSessions.refreshNow(applicationContext, store) } })
                        // Opens a new StoreActivity with tab extra 1, which the mapping above
                        // turns into tab index 2, Downloads.
                        UiDropdownItem(text = { Text(uiStr(R.string.main_open_downloads)) }, leadingIcon = painterResource(R.drawable.ic_install), onClick = { startActivity(Intent(this@StoreActivity, StoreActivity::class.java).putExtra("store", store.id).putExtra("tab", 1)) })
                        // The manual login entry appears only for stores that define a
                        // manualAuthLabel.
                        if (store.manualAuthLabel != null) UiDropdownItem(text = { Text(requireNotNull(store.manualAuthLabel)) }, leadingIcon = painterResource(R.drawable.ic_login), onClick = { importer.launch(Intent(this@StoreActivity, StoreLoginActivity::class.java).putExtra("store", store.id)) })
                        // Sign-out empties the game list itself, so the list reflects the
                        // signed-out state.
                        if (state.signedIn) UiDropdownItem(text = { Text(uiStr(R.string.main_logout)) }, leadingIcon = painterResource(R.drawable.ic_logout), onClick = { StoreSessions.signOut(applicationContext, store) })
                        UiDropdownItem(text = { Text(uiStr(R.string.common_ui_settings)) }, leadingIcon = painterResource(R.drawable.ic_settings), onClick = { startActivity(Intent(this@StoreActivity, StoreSettingsScreen::class.java).putExtra("store", store.id)) })
                    }
                }
            }
            // The chip index is the tab index: 0 Discover, 1 Library, 2 Downloads, 3 Installed.
            // The same list is built for the count and for each label, so the two lists must stay
            // in the same order.
            LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(listOf(R.string.store_discover, R.string.steam_store_library, R.string.steam_ui_downloads, R.string.gog_installed).size) { i -> FilterChip(tab == i, { tab = i }, { Text(uiStr(listOf(R.string.store_discover, R.string.steam_store_library, R.string.steam_ui_downloads, R.string.gog_installed)[i])) }) } }
            // Discover shows the catalog screen instead of the store state, so loading, error and
            // login prompts appear only on the other three tabs.
            if (tab == 0) ItchCatalogScreen(Modifier.weight(1f)) else {
                if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (state.error.isNotBlank()) Text(state.error, Modifier.padding(14.dp), color = MaterialTheme.colorScheme.error)
                // The sign-in button shows text only when the store has a manualAuthLabel;
                // otherwise it is an empty button.
                if (!state.signedIn) FilledTonalButton({ importer.launch(Intent(this@StoreActivity, StoreLoginActivity::class.java).putExtra("store", store.id)) }, Modifier.padding(14.dp), enabled = !state.loading) { store.manualAuthLabel?.let { Text(it) } }
                if (tab == 2) {
                // Transfers are listed with the most recently updated first, ordered by their
                // "updated" value.
                val downloads = state.transfers.values.sortedWith(compareByDescending { it.optLong("updated") })
                    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { items(downloads.size) { i -> StoreTransferRow(store, downloads[i]) }; if (downloads.isEmpty()) item { Text(uiStr(R.string.steam_ui_no_downloads), color = MaterialTheme.colorScheme.outline) } }
                } else {
                    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text(uiStr(R.string.store_search)) }, singleLine = true)
                        IconButton({ gridMode = !gridMode }) { Icon(painterResource(if (gridMode) R.drawable.ic_list_view else R.drawable.ic_grid_view), null) }
                    }
                    LazyVerticalGrid(if (gridMode) GridCells.Adaptive(160.dp) else GridCells.Fixed(1), Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Items are keyed by game id, so cards keep their identity while filtering
                        // or sorting moves them.
                        items(filtered.size, key = { filtered[it].id }) { i -> StoreGameCard(this@StoreActivity, store, filtered[i]) }
                        // The empty message is held back while loading, so it does not flash
                        // before games arrive; it spans the full row in grid mode.
                        if (filtered.isEmpty() && !state.loading) item(span = { GridItemSpan(maxLineSpan) }) { Text(uiStr(R.string.store_no_games), color = MaterialTheme.colorScheme.outline) }
                    }
                }
            }
        }
    }

    companion object {
        /** Opens the game's detail page, where it is installed or played. */
        fun openGame(activity: StoreActivity, store: LudashiStore, game: StoreGame) = StoreDetailActivity.open(activity, store.id, game.id)
    }
}
