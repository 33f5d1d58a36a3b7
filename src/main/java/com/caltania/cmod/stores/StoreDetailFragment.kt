/*
 * Shows the detail screen for one game of one store, picked by the "store" and "game" fragment
 * arguments, and handles that game's launch, favorite, uninstall, home-pin and executable choice.
 * load reads the game's saved install record on an IO thread, or falls back to its catalog entry
 * marked as not installed. The Compose state reruns load whenever the local revision, the
 * installed record or the store's revision changes. Choosing an executable rewrites the shortcut
 * and the record while ContainerSessionGate holds the container, then bumps revision so the screen
 * reloads and, when Play started the choice, launches the game.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caltania.cmod.R
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.gog.GogDownloadService
import com.caltania.cmod.gog.GogLibrary
import com.caltania.cmod.ui.ConfirmActionDialog
import com.caltania.cmod.ui.library.GameDetailComposeHost
import com.caltania.cmod.ui.library.GameSavesComposeDialog
import com.caltania.cmod.ui.library.HomeShortcuts
import com.caltania.cmod.ui.library.StoreDetailCallbacks
import com.caltania.cmod.ui.shortcut.ShortcutSettingsComposeDialog
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StoreDetailFragment : Fragment() {
    /**
     * What the screen renders. record is either the saved install record or a record built from
     * the catalog; shortcut is null when none is set or it can't be resolved; installed is false
     * only for the catalog fallback.
     */
    private data class Detail(
        val title: String,
        val brand: String,
        val artwork: File?,
        val record: JSONObject,
        val shortcut: Shortcut?,
        val installed: Boolean = true,
    )

    /**
     * Read from the arguments on every access; the !! means the fragment must be created with both
     * "store" and "game" arguments.
     */
    private val storeId: String
        get() = requireArguments().getString("store")!!
    private val gameId: String
        get() = requireArguments().getString("game")!!

    /**
     * The isAdded check matters because coroutine completions can call this after the fragment is
     * detached, when requireContext would throw.
     */
    private fun notice(value: String) {
        if (isAdded) Toast.makeText(requireContext(), value, Toast.LENGTH_LONG).show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // The composition and its remembered state live exactly as long as the fragment's
            // view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                WinZTheme {
                    // revision is bumped after an executable change to force a reload; error holds
                    // the last load failure; choosing shows the picker; busy blocks launches while
                    // a save runs. launchAfterChoice records whether Play opened the picker, and a
                    // successful save copies it into pendingAfterChoice, which the LaunchedEffect
                    // below consumes.
                    var revision by remember { mutableIntStateOf(0) }
                    var error by remember { mutableStateOf("") }
                    var choosing by remember { mutableStateOf(false) }
                    var pendingAfterChoice by remember { mutableStateOf(false) }
                    var launchAfterChoice by remember { mutableStateOf(false) }
                    var busy by remember { mutableStateOf(false) }
                val context = requireContext()
                val gog by GogLibrary.state.collectAsStateWithLifecycle()
                val storeDefinition = LudashiStore.find(storeId)
                // Null when LudashiStore.find returns null; installedRecord and the revision key
                // then stay null for non-GOG stores.
                val storePageState = storeDefinition?.let { definition ->
                    StoreSessions.state(definition).collectAsStateWithLifecycle()
                }
                // With no shortcut this opens the picker with launchAfterChoice set, so the game
                // starts once an executable is saved. Otherwise it stores a last-run timestamp,
                // bumps the store's revision and starts the display activity on the shortcut's
                // container.
                fun launchShortcut(detail: Detail) {
                    if (busy) return
                    val shortcut = detail.shortcut
                    if (shortcut == null) {
                        launchAfterChoice = true
                        choosing = true
                        return
                    }
                    val preferences = context.getSharedPreferences(
                        if (storeId == "gog") "gog-settings" else "ludashi-store-games",
                        Context.MODE_PRIVATE,
                    )
                    // GOG keys use the raw id; other stores use the first 32 characters of
                    // storeHash(gameId), matching the record file name in load. For store "itch"
                    // the key is "itch-<32 chars>-last".
                    val launchKey =
                        if (storeId == "gog") "last-run-$gameId"
                        else "$storeId-${storeHash(gameId).take(32)}-last"
                    preferences.edit().putLong(launchKey, System.currentTimeMillis()).apply()
                    // That revision is also a produceState key below, so starting a game reloads
                    // this screen as well.
                    if (storeId == "gog") GogLibrary.mutable.update { it.copy(revision = it.revision + 1) }
                    else LudashiStore.find(storeId)?.let { definition ->
                        StoreSessions.state(definition).update { it.copy(revision = it.revision + 1) }
                    }
                    startActivity(
                        Intent(context, XServerDisplayActivity::class.java)
                            .putExtra("container_id", shortcut.container.id)
                            .putExtra("shortcut_path", shortcut.file.path)
                            .putExtra("shortcut_name", shortcut.name),
                    )
                }
                // Non-GOG installs are looked up by the same 32-character hash; any change to the
                // record reruns load.
                val installedRecord =
                    if (storeId == "gog") gog.installed[gameId]
                    else storePageState?.value?.installed?.get(storeHash(gameId).take(32))
                // produceState keeps its previous value while a key change restarts the producer,
                // so the old Detail stays on screen until the reload finishes.
                val detailState = produceState<Detail?>(
                    initialValue = null,
                    revision,
                    installedRecord,
                    if (storeId == "gog") gog.revision else storePageState?.value?.revision,
                ) {
                    // On failure only error is set and value is left as it was, so the message
                    // appears only while no Detail has loaded yet.
                    withContext(Dispatchers.IO) { runCatching { load(context) } }
                        .onSuccess { value = it }
                        .onFailure { error = it.message.orEmpty() }
                }
                val scope = rememberCoroutineScope()
                val detail = detailState.value
                // Before the first Detail there is a spinner, which a load failure replaces with
                // its message.
                if (detail == null) Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (error.isBlank()) CircularProgressIndicator() else Text(error)
                } else {
                    // Fires after a save set pendingAfterChoice and the reloaded detail carries a
                    // shortcut; clearing the flag first makes it launch once. If the reload still
                    // has no shortcut, the flag waits for one.
                    LaunchedEffect(pendingAfterChoice, detail.shortcut) {
                        if (pendingAfterChoice && detail.shortcut != null) {
                            pendingAfterChoice = false
                            launchShortcut(detail)
                        }
                    }
                    // Read from preferences on every recomposition; onFavorite writes the same key
                    // and bumps a revision, which recomposes and picks up the new value.
                    val favorite = context
                        .getSharedPreferences(
                            if (storeId == "gog") "gog-settings" else "ludashi-store-games",
                            Context.MODE_PRIVATE,
                        )
                        .getBoolean(
                            if (storeId == "gog") "favorite-$gameId"
                            else "$storeId-${storeHash(gameId).take(32)}-favorite",
                            false,
                        )
                        // optLong gives 0 when the key is missing, which counts as unknown.
                        // 3221225472 bytes reaches 1 GiB and shows "3.0 GiB"; 524288000 bytes
                        // shows "500.0 MiB".
                        val bytes = detail.record.optLong("installedSize").takeIf { it > 0 }
                        val sizeLabel = bytes?.let {
                            if (it >= 1024.0 * 1024.0 * 1024.0) "%.1f GiB".format(it / 1073741824.0)
                            else "%.1f MiB".format(it / 1048576.0)
                        } ?: "—".takeIf { StoreSessions.paused }
                        // Rebuilt on each recomposition, so every callback captures the current
                        // detail.
                        val callbacks =
                            object : StoreDetailCallbacks {
                                // Opens the picker without launching afterwards.
                                override fun onStoreExecutable() {
                                    launchAfterChoice = false
                                    choosing = true
                                }

                                override fun onPlay() = launchShortcut(detail)

                                // Without a shortcut there is nothing to configure yet, so the
                                // picker opens first.
                                override fun onConfigure() {
                                    val shortcut = detail.shortcut
                                    if (shortcut == null) {
                                        launchAfterChoice = false
                                        choosing = true
                                    } else {
                                        ShortcutSettingsComposeDialog.show(
                                            this@StoreDetailFragment,
                                            shortcut,
                                        )
                                    }
                                }

                                // Opens the container named by the record's "container" value,
                                // with no shortcut extras.
                                override fun onOpenContainer() {
                                    startActivity(
                                        Intent(context, XServerDisplayActivity::class.java)
                                            .putExtra("container_id", detail.record.getInt("container")),
                                    )
                                }

                                // Saves need a shortcut; without one the user is told to choose an
                                // executable.
                                override fun onSaves() {
                                    val shortcut = detail.shortcut
                                    if (shortcut != null) {
                                        GameSavesComposeDialog.show(
                                            this@StoreDetailFragment,
                                            shortcut,
                                        )
                                    } else notice(uiStr(R.string.gog_choose_executable))
                                }

                                // Same preference file and key formats as the read above; the
                                // revision bump refreshes this screen and anything else watching
                                // the store state.
                                override fun onFavorite(favorite: Boolean) {
                                    val isGog = storeId == "gog"
                                    context
                                        .getSharedPreferences(
                                            if (isGog) "gog-settings" else "ludashi-store-games",
                                            Context.MODE_PRIVATE,
                                        )
                                        .edit()
                                        .putBoolean(
                                            if (isGog) "favorite-$gameId"
                                            else "$storeId-${storeHash(gameId).take(32)}-favorite",
                                            favorite,
                                        )
                                        .apply()
                                    if (isGog) GogLibrary.mutable.update { it.copy(revision = it.revision + 1) }
                                    else LudashiStore.find(storeId)?.let { definition ->
                                        StoreSessions.state(definition).update { it.copy(revision = it.revision + 1) }
                                    }
                                }

                                // The Runnable uninstalls through the store-specific path; the
                                // trailing lambda finishes the hosting activity.
                                override fun onRemove() = ConfirmActionDialog.show(
                                    this@StoreDetailFragment,
                                    uiStr(R.string.steam_ui_uninstall),
                                    uiStr(R.string.gog_uninstall_help),
                                    uiStr(R.string.steam_ui_uninstall),
                                    Runnable {
                                        if (storeId == "gog") GogLibrary.uninstall(context, gameId, detail.record)
                                        else StoreInstalls.uninstall(context, detail.record)
                                    },
                                ) { requireActivity().finish() }

                                override fun onHome() {
                                    val shortcut = detail.shortcut
                                    // The notice is shown both when there is no shortcut and when
                                    // pin returns null.
                                    if (shortcut != null && HomeShortcuts.pin(requireActivity(), shortcut) != null) return
                                    notice(uiStr(R.string.gog_choose_executable))
                                }
                            }
                    GameDetailComposeHost.StoreContent(
                        title = detail.title,
                        brand = detail.brand,
                        artwork = detail.artwork?.path,
                        favorite = favorite,
                        shortcut = detail.shortcut,
                        callbacks = callbacks,
                        size = sizeLabel,
                        installed = detail.installed,
                        executable = detail.record.optString("executable"),
                        installOptions = {
                            StoreInstallOptions(
                                storeId,
                                gameId,
                                detail.record,
                            )
                        },
                        information = {
                            StoreInformation(
                                storeId,
                                gameId,
                                detail.record,
                            )
                            if (storeId == "itch") {
                                // Only itch records nest a description at
                                // game.metadata.information.description; a gap at any level gives
                                // an empty string, and nothing is shown.
                                val description = detail.record
                                    .optJSONObject("game")
                                    ?.optJSONObject("metadata")
                                    ?.optJSONObject("information")
                                    ?.optString("description")
                                    .orEmpty()
                                if (description.isNotBlank()) Text(
                                    description,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 4,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        },
                    )
                    // The picker lists the record's "executables" array and marks its current
                    // "executable".
                    if (choosing) {
                        val title = detail.title
                        val executables = detail.record.getJSONArray("executables")
                        val names = (0 until executables.length()).map(executables::getString)
                        val current = detail.record.optString("executable")
                        StoreExecutablePicker(
                            title = title,
                            paths = names,
                            current = current,
                            busy = busy,
                            close = {
                                choosing = false
                                launchAfterChoice = false
                            },
                            select = { selected ->
                                busy = true
                                scope.launch {
                                    withContext(Dispatchers.IO) {
                                        runCatching {
                                            // Works on a copy, so detail.record stays unchanged
                                            // until the write succeeds and the reload replaces it.
                                            val updatedRecord = JSONObject(detail.record.toString())
                                                .put("executable", selected)
                                            val containerId = updatedRecord.getInt("container")
                                            // A false result throws through error(), which
                                            // runCatching turns into a notice while the picker
                                            // stays open. edited is reached only after edit
                                            // returned true.
                                            if (!ContainerSessionGate.edit(containerId)) {
                                                error("Exit the container before changing its shortcut")
                                            }
                                            // The finally releases the container whether or not
                                            // the writes below succeed.
                                            try {
                                                // GOG writes the shortcut, replaces its record file
                                                // through GogLibrary.atomic and then calls
                                                // GogLibrary.updateInstalled.
                                                if (storeId == "gog") {
                                                    GogDownloadService.writeShortcut(
                                                        context,
                                                        gameId,
                                                        updatedRecord,
                                                    )
                                                    val recordFile = File(
                                                        GogLibrary.records(context),
                                                        "$gameId.json",
                                                    )
                                                    GogLibrary.atomic(recordFile, updatedRecord.toString())
                                                    GogLibrary.updateInstalled(context)
                                                } else {
                                                    // The !! holds: a Detail exists only if load found
                                                    // this store's definition.
                                                    val definition = LudashiStore.find(storeId)!!
                                                    StoreInstalls.writeShortcut(context, updatedRecord)
                                                    val recordFile = File(
                                                        StoreSessions.records(context, definition),
                                                        "${storeHash(gameId).take(32)}.json",
                                                    )
                                                    // The record file name uses the same 32-character
                                                    // hash prefix that load reads.
                                                    atomicStoreFile(recordFile, updatedRecord.toString())
                                                    StoreSessions.installed(context, definition)
                                                }
                                            } finally {
                                                ContainerSessionGate.edited(containerId)
                                            }
                                        }
                                    }.onSuccess {
                                        busy = false
                                        choosing = false
                                        pendingAfterChoice = launchAfterChoice
                                        revision++
                                    }.onFailure {
                                        busy = false
                                        notice(it.message.orEmpty())
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Any exception here, including the require on the GOG id, reaches the error text. The GOG id
     * must parse to a positive Long, so "0" or "abc" fails.
     */
    private fun load(context: Context): Detail {
        if (storeId == "gog") {
            require(gameId.toLongOrNull()?.let { it > 0 } == true)
            val recordFile = File(GogLibrary.records(context), "$gameId.json")
            // With no record the game counts as not installed: the catalog entry's JSON is used
            // and there is no shortcut.
            if (!recordFile.isFile) {
                val game = GogLibrary.state.value.games.firstOrNull { it.id == gameId }
                    ?: error("Game not found in the GOG library")
                return Detail(
                    game.title,
                    "GOG",
                    File(context.cacheDir, "gog-art/$gameId.jpg").takeIf(File::isFile),
                    game.json(),
                    null,
                    false,
                )
            }
            val record = JSONObject(recordFile.readText())
            // Computed at most once per record, and only while not paused: the result is saved so
            // later loads skip the walk.
            if (!record.has("installedSize") && !StoreSessions.paused) {
                // Sum regular file sizes without following symbolic links.
                val installedSize = File(record.getString("path")).walkTopDown()
                    .onEnter { !Files.isSymbolicLink(it.toPath()) }
                    .filter(File::isFile)
                    .sumOf(File::length)
                record.put("installedSize", installedSize)
                GogLibrary.atomic(File(GogLibrary.records(context), "$gameId.json"), record.toString())
            }
            // The shortcut is resolved inside runCatching, so a failure shows as "no shortcut"
            // rather than a load error.
            GogDownloadService.ensureIcon(context, gameId, record)
            return Detail(
                record.getString("title"),
                "GOG",
                File(context.cacheDir, "gog-art/$gameId.jpg").takeIf(File::isFile),
                record,
                runCatching { GogLibrary.shortcut(context, gameId) }.getOrNull(),
            )
        }
        // Other stores name record files with the first 32 characters of storeHash(gameId).
        val definition = LudashiStore.find(storeId) ?: error("Unknown store")
        val recordFile = File(
            StoreSessions.records(context, definition),
            "${storeHash(gameId).take(32)}.json",
        )
        // The fallback looks in the session's game list, then ItchCatalog.selected, and requests
        // artwork for the game's uri. It wraps the game JSON under "game", the same shape as saved
        // records.
        if (!recordFile.isFile) {
            val game = StoreSessions.state(definition).value.games.firstOrNull { it.id == gameId }
                ?: ItchCatalog.selected(context, gameId)
                ?: error("Game not found in the library")
            StoreSessions.requestArt(context, game.uri)
            return Detail(
                game.title,
                definition.title,
                File(context.cacheDir, "${storeId}-art/${game.key}.jpg").takeIf(File::isFile),
                JSONObject().put("game", game.json()),
                null,
                false,
            )
        }
        // Title and artwork key come from the record's "game" object, parsed by StoreGame.parse.
        val record = JSONObject(recordFile.readText())
        val game = StoreGame.parse(record.getJSONObject("game"))
        return Detail(
            game.title,
            definition.title,
            File(context.cacheDir, "${storeId}-art/${game.key}.jpg").takeIf(File::isFile),
            record,
            runCatching { StoreInstalls.shortcut(context, record) }.getOrNull(),
        )
    }
}
