package com.caltania.cmod.gog

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caltania.cmod.R
import com.caltania.cmod.steam.ImmersiveSteamActivity
import com.caltania.cmod.stores.StoreDetailActivity
import com.caltania.cmod.stores.StoreSessions
import com.caltania.cmod.ui.uiStr
import com.caltania.cmod.ui.theme.WinZTheme
import java.io.File

class GogActivity : ImmersiveSteamActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When GogSettings reports GOG as disabled, the settings screen is opened and this
        // activity finishes; the return keeps onCreate from opening the library or setting any
        // content.
        if (!GogSettings.enabled(this)) {
            startActivity(Intent(this, GogSettingsActivity::class.java))
            finish(); return
        }
        // GogLibrary.open is called here, again in onResume and again in the screen's
        // LaunchedEffect, so each of those entry points asks the library to open.
        GogLibrary.open(applicationContext)
        // The intent's data string, or an empty string when there is none, becomes the key of the
        // screen's LaunchedEffect.
        setContent { WinZTheme { GogScreen(intent.dataString.orEmpty()) } }
    }

    override fun onResume() {
        super.onResume()
        // Every resume rechecks the setting, so turning GOG off in the settings screen and coming
        // back closes this activity instead of showing the library.
        StoreSessions.resumeForLibrary()
        if (!GogSettings.enabled(this)) finish() else GogLibrary.open(applicationContext)
    }

    @Composable fun GogScreen(key: String) {
        // The State object itself is kept so it can be handed to GogListItemContent and
        // GogCardContent, while the delegate below gives plain reads inside this function.
        val stateDelegate = GogLibrary.state.collectAsStateWithLifecycle()
        val state by stateDelegate
        LaunchedEffect(key) { GogLibrary.open(applicationContext) }
        // Tabs are 0 games, 1 downloads and 2 installed, matching the chip order below; the extra
        // is clamped, so 5 becomes 2 and -1 becomes 0. rememberSaveable reads the extra only when
        // no saved value exists.
        var tab by rememberSaveable { mutableIntStateOf(intent.getIntExtra("gog_tab", 0).coerceIn(0, 2)) }
        var grid by rememberSaveable { mutableStateOf(true) }
        var query by rememberSaveable { mutableStateOf("") }
        // Plain remember rather than rememberSaveable, so the dropdown comes back closed after the
        // activity is recreated.
        var menu by remember { mutableStateOf(false) }
        val oauthLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Sign-in runs only on RESULT_OK with a non-null "code" extra; a cancelled login or a
            // missing code leaves the state unchanged.
            if (it.resultCode == RESULT_OK) it.data?.getStringExtra("code")?.let { code -> GogLibrary.signIn(applicationContext, code) }
        }
        // Owned games plus installed entries, each game listed once
        val games = remember(state.games, state.installed) {
            // Installed values that GogGame.parse cannot handle are dropped instead of failing the
            // whole list.
            val installedGames = state.installed.values.mapNotNull { runCatching { GogGame.parse(it) }.getOrNull() }
            (state.games + installedGames).distinctBy { it.id }
        }
        val shown = remember(games, query, tab, state.installed) {
            // An empty query matches every title. Sorting by descending installed flag puts
            // installed games first, then by title, so an installed "Zeta" comes before an
            // uninstalled "Alpha".
            games.filter { it.title.contains(query, ignoreCase = true) && (tab != 2 || state.installed.containsKey(it.id)) }
                .sortedWith(compareByDescending<GogGame> { it.id in state.installed }.thenBy { it.title })
        }
        // Only the horizontal cutout insets are applied, keeping a side notch in landscape off the
        // content without adding top or bottom padding.
        Column(Modifier.fillMaxSize().windowInsetsPadding(androidx.compose.foundation.layout.WindowInsets.displayCutout.only(androidx.compose.foundation.layout.WindowInsetsSides.Horizontal))) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton({ finish() }) { Text("←") }
                Column(Modifier.weight(1f)) {
                    Text("GOG", style = MaterialTheme.typography.headlineLarge)
                    Text(uiStr(R.string.gog_library_subtitle), style = MaterialTheme.typography.bodySmall)
                }
                // Refresh is only enabled while signed in and while neither loading nor busy.
                IconButton({ GogLibrary.refresh(applicationContext) }, enabled = state.signedIn && !state.loading && !state.busy) { Text("⟳") }
                Box {
                    IconButton({ menu = true }) { Text("⋮") }
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem(text = { Text(uiStr(R.string.gog_settings)) }, onClick = { menu = false; startActivity(Intent(this@GogActivity, GogSettingsActivity::class.java)) })
                        // One item toggles between sign-out and the login flow depending on
                        // state.signedIn, and is disabled during loading or busy work.
                        DropdownMenuItem(text = { Text(if (state.signedIn) "Sign out" else "Sign in") }, enabled = !state.busy && !state.loading, onClick = {
                            menu = false; if (state.signedIn) GogLibrary.signOut(applicationContext) else oauthLauncher.launch(Intent(this@GogActivity, GogLoginActivity::class.java))
                        })
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(R.string.gog_games, R.string.steam_ui_downloads, R.string.gog_installed).forEachIndexed { i, label ->
                    FilterChip(selected = tab == i, onClick = { tab = i }, label = { Text(uiStr(label)) })
                }
            }
            if (state.loading) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text(state.stage, Modifier.padding(horizontal = 16.dp)) }
            if (state.error.isNotBlank()) Text(state.error, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
            // On the installed tab no sign-in prompt appears, since that tab lists entries from
            // state.installed as well.
            if (!state.signedIn && tab != 2) FilledTonalButton({ oauthLauncher.launch(Intent(this@GogActivity, GogLoginActivity::class.java)) }, Modifier.padding(16.dp), enabled = !state.loading) { Text(uiStr(R.string.gog_sign_in)) }
            if (tab == 1) {
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Newest-updated first; each transfer is keyed by its game id.
                    val downloads = state.transfers.values.sortedWith(GogUpdatedDescComparator())
                    // Each transfer is keyed by its "id" string; GogListItemContent returns a
                    // function that is then called with the item scope and the index.
                    items(downloads.size, key = { downloads[it].optString("id") }) { GogListItemContent(downloads, stateDelegate)(this, it) }
                    // Shown only when there are no transfers, after the empty items call.
                    if (downloads.isEmpty()) item { Text(uiStr(R.string.gog_no_downloads)) }
                }
            } else {
                // The query is shared by the games and installed tabs, since both render the same
                // shown list.
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(14.dp), label = { Text("Search") }, singleLine = true)
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(uiStr(if (tab == 2) R.string.gog_installed else R.string.steam_ui_library), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    IconButton({ grid = !grid }) { Text(if (grid) "☰" else "▦") }
                }
                // Grid mode fits as many columns of at least 160dp as the width allows; list mode
                // uses one full-width column.
                LazyVerticalGrid(columns = if (grid) GridCells.Adaptive(160.dp) else GridCells.Fixed(1),
                    modifier = Modifier.weight(1f), contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Ids here are unique because of distinctBy above, which the lazy grid needs,
                    // as it rejects duplicate keys.
                    items(shown, key = { it.id }) { game ->
                        // Fetches the cover once per game; the saved file shows after the revision bump.
                        LaunchedEffect(game.id) { GogLibrary.requestArt(applicationContext, "gog://${game.id}") }
                        // Recomputed when state.revision changes, so a cover saved after the first
                        // check appears then; until the file exists art stays null.
                        val art = remember(game.id, state.revision) { File(cacheDir, "gog-art/${game.id}.jpg").takeIf { it.isFile } }
                        // Tapping a card opens the shared store detail screen with the "gog" store
                        // name and the game id.
                        OutlinedCard(onClick = { StoreDetailActivity.open(this@GogActivity, "gog", game.id) }) { GogCardContent(art, game, this@GogActivity, stateDelegate)(this) }
                    }
                    // The empty message spans the full row and is hidden while loading, so an
                    // empty list during a refresh shows no message.
                    if (shown.isEmpty() && !state.loading) item(span = { GridItemSpan(maxLineSpan) }) { Text(uiStr(R.string.gog_empty_library)) }
                }
            }
        }
    }
}
