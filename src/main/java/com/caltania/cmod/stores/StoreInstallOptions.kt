/*
 * Offers a game's installers for download into a chosen Windows container, for GOG or for a store
 * looked up by `storeId`. A null `LudashiStore.find(storeId)` result selects the GOG path, backed
 * by `GogLibrary` state, `GogDownloadService` and `GogLoginActivity`. Any other result uses
 * `StoreSessions`, `StoreWebClient`, `LudashiServerClient` and `StoreInstaller`. A
 * `LaunchedEffect` loads the container list and then the installer list into remembered state; the
 * menus and buttons read that state, and the install button is enabled only once loading is done
 * and a container and an installer are both available. `preferredStoreUpload` separately picks a
 * locale-matching upload index.
 */
package com.caltania.cmod.stores

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caltania.cmod.R
import com.caltania.cmod.container.Container
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.gog.GogDownloadPanel
import com.caltania.cmod.gog.GogDownloadService
import com.caltania.cmod.gog.GogLibrary
import com.caltania.cmod.gog.GogLoginActivity
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * Ranks uploads by locale in three passes: full language tag, then bare language, then English,
 * returning the first match of the earliest pass that finds one, otherwise 0. For example, with
 * locale en-US the tag is "en-us" and the short code is "en".
 */
internal fun preferredStoreUpload(uploads: List<StoreUpload>, locale: Locale): Int {
    val language = locale.toLanguageTag().lowercase(Locale.ROOT)
    val short = locale.language.lowercase(Locale.ROOT)
    fun matches(upload: StoreUpload, code: String): Boolean {
        // Underscores in the declared language become hyphens, so metadata "en_US" equals the tag
        // "en-us" when case is ignored.
        val declared = upload.metadata.optString("language").replace('_', '-')
        if (declared.equals(code, ignoreCase = true)) return true
        // When the metadata does not match, the code must appear in the upload name as a whole
        // token bounded by start, end, underscore, dot, space or hyphen. "Game_EN.zip" matches
        // "en", but "Golden.zip" does not. Escaping keeps the hyphen in codes like "en-us"
        // literal.
        return Regex("(^|[_. -])${Regex.escape(code)}([_. -]|$)", RegexOption.IGNORE_CASE)
            .containsMatchIn(upload.name)
    }
    uploads.indexOfFirst { matches(it, language) }.takeIf { it >= 0 }?.let { return it }
    uploads.indexOfFirst { matches(it, short) }.takeIf { it >= 0 }?.let { return it }
    uploads.indexOfFirst { matches(it, "en") || matches(it, "english") }
        .takeIf { it >= 0 }
        ?.let { return it }
    return 0
}

@Composable
fun StoreInstallOptions(storeId: String, gameId: String, record: JSONObject) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gogState by GogLibrary.state.collectAsStateWithLifecycle()
    val store = LudashiStore.find(storeId)
    // Store session state is only collected when a store exists; on the GOG path `platform` stays
    // null.
    val platform = store?.let { StoreSessions.state(it).collectAsStateWithLifecycle().value }
    val signedIn = if (store == null) gogState.signedIn else platform?.signedIn == true
    val platformBusy = if (store == null) gogState.busy else platform?.busy == true
    // These values are keyed on store and game, so opening another game resets its loading flag,
    // error and installer choice.
    val loading = remember(storeId, gameId) { mutableStateOf(true) }
    val error = remember(storeId, gameId) { mutableStateOf("") }
    val items = remember(storeId, gameId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val containers = remember { mutableStateOf<List<Container>>(emptyList()) }
    val selected = remember(storeId, gameId) { mutableIntStateOf(0) }
    // 0 means no container chosen yet; otherwise index + 1 into containers
    val selectedContainer = remember { mutableIntStateOf(0) }
    val gameMenu = remember { mutableStateOf(false) }
    val containerMenu = remember { mutableStateOf(false) }
    val retry = remember { mutableIntStateOf(0) }
    // On success, GOG expects the authorization "code" extra and signs in with it, while other
    // stores rerun their login inside a store session.
    val signInLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == android.app.Activity.RESULT_OK) {
            if (store == null) it.data?.getStringExtra("code")?.let { code -> GogLibrary.signIn(context, code) }
            else StoreSessions.run(context, store) { storeDownloadOptionsLogin(context, store) }
        }
    }
    val parsedGame = remember(record) {
        // Only non-GOG records are parsed, and the record must carry a "game" object.
        store?.let { StoreGame.parse(record.getJSONObject("game")) }
    }
    // Starts from the parsed record and may be replaced by the richer game returned from the
    // server inspection below.
    val gameState = remember(parsedGame) { mutableStateOf(parsedGame) }
    // True only for a store game whose id appears in that store session's game list.
    val installed = store?.let { current ->
        platform?.games?.any { it.id == gameId } == true
    } == true
    // GOG games always count as available. Store games count when their metadata marks them free
    // or owned, when it has a download key, or when the session library lists the game as a
    // non-catalog, non-custom entry.
    val available = when {
        store == null -> true
        parsedGame == null -> false
        else -> when {
            parsedGame.metadata == null -> false
            parsedGame.metadata.optBoolean("free") || parsedGame.metadata.optBoolean("owned") -> true
            parsedGame.metadata.optString("downloadKey").isNotBlank() -> true
            else -> platform?.games?.any { item ->
                item.id == gameId &&
                    !item.metadata.optBoolean("catalog") &&
                    !item.metadata.optBoolean("custom")
            } == true
        }
    }
    // Reruns whenever the store, game or sign-in state changes, or when retry is bumped; a rerun
    // cancels the previous run.
    LaunchedEffect(storeId, gameId, signedIn, retry.intValue) {
        loading.value = true
        error.value = ""
        containers.value = ContainerManager(context)
            .containers
            .filter { it.containerDefinition.targetPlatform == TargetPlatform.WINDOWS }
            .map { it.loadData(); it }
        // The container list was just rebuilt, so any earlier choice is cleared and must be made
        // again.
        selectedContainer.intValue = 0
        // A signed-in store game that is not available but has a product id is inspected through
        // the server, which returns installers and possibly an updated game.
        if (store != null && signedIn && !available && parsedGame?.metadata?.optString("product").orEmpty().isNotBlank()) {
            StoreSessions.run(context, store) {
                LudashiServerClient.inspect(
                    context, store, gameId,
                    parsedGame?.metadata?.optString("product").orEmpty()
                ).onSuccess { loaded ->
                    val game = loaded.optJSONObject("game")?.let { StoreGame.parse(it) }
                    withContext(Dispatchers.Main) {
                        // The updated game is kept only if the parsed record still belongs to this
                        // gameId.
                        if (game != null && parsedGame?.id == gameId) gameState.value = game
                        items.value = loaded.optJSONArray("installers").array()
                        selected.intValue = 0
                        loading.value = false
                    }
                }.onFailure { withContext(Dispatchers.Main) { error.value = it.message.orEmpty(); loading.value = false } }
            }
        } else if (store != null && signedIn && available || store == null && signedIn) {
            if (store == null) {
                withContext(Dispatchers.IO) { GogLibrary.installers(context, gameId) }
                    .onSuccess { items.value = it; selected.intValue = 0; loading.value = false }
                    .onFailure { error.value = it.message.orEmpty(); loading.value = false }
            } else StoreSessions.run(context, store) {
                StoreWebClient.installers(context, store, gameId)
                    .onSuccess { items.value = it; selected.intValue = 0; loading.value = false }
                    .onFailure { withContext(Dispatchers.Main) { error.value = it.message.orEmpty(); loading.value = false } }
            }
        } else loading.value = false
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (store == null && !gogState.installed.containsKey(gameId)) {
            // Recomputed when the GOG revision changes, so toggling the library membership
            // refreshes the button label.
            val added = remember(gogState.revision, gameId) { GogLibrary.added(context, gameId) }
            OutlinedButton(onClick = { GogLibrary.setAdded(context, gameId, !added) },
                modifier = Modifier.fillMaxWidth()) { Text(uiStr(
                    if (added) R.string.gog_remove_library else R.string.gog_add_library
                )) }
        }
        if (store != null) {
            // Offered only for signed-in, available store games that are not yet in the session's
            // game list.
            if (!installed && available && signedIn) OutlinedButton(
                onClick = { scope.launch { keepGameSession(context, parsedGame, gameState, error) } },
                modifier = Modifier.fillMaxWidth(), enabled = !loading.value && !platformBusy
            ) { Text(uiStr(R.string.store_download_until_ready)) }
            OutlinedButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(gameId)))
            }, modifier = Modifier.fillMaxWidth()) { Text(
                uiStr(if (available) R.string.store_view else R.string.store_view_steam_info)
            ) }
        }
        if (available) {
            // The progress panel appears only while a transfer is running and that transfer is for
            // this game.
            if (platformBusy) {
                if (store == null && gogState.activeId == gameId) GogDownloadPanel(gogState)
                else if (store != null && platform?.active == gameId) StoreTransferPanel(store, platform)
            }
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
            // Bumping retry changes a LaunchedEffect key, which reloads containers and installers.
            TextButton(onClick = { retry.intValue += 1 }) { Text(uiStr(R.string.common_ui_try_again)) }
        }
        if (!signedIn) Button(onClick = {
            signInLauncher.launch(
                if (store == null) Intent(context, GogLoginActivity::class.java)
                else Intent(context, StoreLoginActivity::class.java).putExtra("store", storeId)
            )
        }) { Text(uiStr(when (store) {
            else -> R.string.store_sign_in
        }, store?.title ?: "GOG")) }
        // The no-Windows message appears only after a clean load that returned zero installers.
        if (signedIn && !loading.value && items.value.isEmpty() && error.value.isBlank()) {
            Text(uiStr(R.string.store_no_windows))
        }
        Box {
            OutlinedButton(onClick = { gameMenu.value = true }, modifier =
            Modifier.fillMaxWidth(), enabled = !loading.value && !platformBusy &&
                    items.value.isNotEmpty()) {
                val current = items.value.getOrNull(selected.intValue)
                // Store labels join the non-blank name, version, language and upper-cased OS after
                // "Depot ". For example, name "Setup", version "1.2", language "en" and os
                // "windows" give "Depot Setup • 1.2 • en • WINDOWS".
                val base = if (store == null) uiStr(R.string.gog_select_installer, current?.optString("name") ?: "installer")
                else listOf(
                    current?.optString("name").orEmpty().ifBlank { "installer" },
                    current?.optString("version").orEmpty(), current?.optString("language").orEmpty(),
                    current?.optString("os").orEmpty().uppercase()
                ).filter { it.isNotBlank() }.joinToString(" • ", prefix = "Depot ")
                val os = current?.optString("os").orEmpty().uppercase()
                // The three known OS values get a localized suffix, any other OS is shown raw, and
                // a blank OS gives no suffix, so no " - " separator is added.
                val suffix = when (os) {
                    "WINDOWS" -> uiStr(R.string.store_platform_windows)
                    "MACOS" -> uiStr(R.string.store_platform_mac)
                    "LINUX" -> uiStr(R.string.store_platform_linux)
                    else -> os.ifBlank { null }
                }
                Text(suffix?.let { "$base - $it" } ?: base, textAlign = TextAlign.Center)
            }
            DropdownMenu(gameMenu.value, { gameMenu.value = false }) {
                items.value.forEachIndexed { index, item ->
                    DropdownMenuItem(text = {
                        val name = item.optString("name").ifBlank { "installer" }
                        Text(
                            if (store == null) {
                                // GOG entries show only the name unless a language is present, in
                                // which case the language and upper-cased OS are appended.
                                val language = item.optString("language")
                                if (language.isBlank()) name
                                else "$name • $language • ${item.optString("os").uppercase()}"
                            } else {
                                listOf(
                                    name, item.optString("version"),
                                    item.optString("language"),
                                    item.optString("os").uppercase()
                                ).filter(String::isNotBlank).joinToString(" • ")
                            }
                        )
                    }, onClick = {
                        selected.intValue = index
                        gameMenu.value = false
                    })
                }
            }
        }
        Box {
            OutlinedButton(onClick = { containerMenu.value = true }, modifier =
            Modifier.fillMaxWidth(), enabled = !loading.value && !platformBusy) {
                // With no container chosen, index -1 yields null and the label names none.
                Text(containers.value.getOrNull(selectedContainer.intValue - 1)
                    ?.let { uiStr(R.string.gog_select_container, it.name) }
                    ?: uiStr(R.string.gog_select_container, uiStr(R.string.ui_none)), textAlign = TextAlign.Center)
            }
            DropdownMenu(containerMenu.value, { containerMenu.value = false }) {
                containers.value.forEachIndexed { index, container ->
                    DropdownMenuItem(text = { Text(container.name) }, onClick = {
                        selectedContainer.intValue = index + 1
                        containerMenu.value = false
                    })
                }
            }
        }
        // Enabled only when signed in, idle, not paused, with a container chosen and at least one
        // installer, which keeps the `selectedContainer.intValue - 1` lookups below in range.
        Button(
            onClick = {
                if (store == null) {
                    // The 1-based choice is turned into the chosen container's id. Direct indexing
                    // relies on the button being disabled while items is empty.
                    context.startForegroundService(
                        Intent(context, GogDownloadService::class.java)
                            .putExtra("game", gameId)
                            .putExtra("container", containers.value[selectedContainer.intValue - 1].id)
                            .putExtra("installer", items.value[selected.intValue].toString())
                    )
                } else scope.launch {
                    // Prefers the game refreshed by the inspection and falls back to the parsed
                    // record.
                    val current = gameState.value ?: parsedGame
                    if (current == null) {
                        error.value = "Store metadata is incomplete."
                        return@launch
                    }
                    // An out-of-range installer index ends the launch without any message.
                    val installer = items.value.getOrNull(selected.intValue) ?: return@launch
                    // A failure to start the install is shown through the same error text and
                    // retry button as a load failure.
                    StoreInstaller.start(context, storeId, current, installer, containers.value[selectedContainer.intValue - 1].id)
                        .onFailure { error.value = it.message.orEmpty() }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = signedIn && !loading.value && !platformBusy && !StoreSessions.paused &&
                    selectedContainer.intValue > 0 && items.value.isNotEmpty()
        ) { Text(uiStr(R.string.common_ui_install)) }
    }
}
