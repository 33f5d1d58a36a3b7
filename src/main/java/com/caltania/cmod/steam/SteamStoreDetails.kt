/*
 * Renders a Steam game's detail panel as a tab row above a height-capped, scrolling body with five
 * pages: store details with branch and language pickers, achievements, DLC, cloud saves, and
 * media. App info (pics) and store JSON load on the IO dispatcher through produceState and start
 * as empty JSONObjects. Every read therefore goes through opt* accessors and simply finds no keys
 * until data arrives. Branches, languages and download size are remembered against pics and the
 * current selections, so they recompute only when those change. Branch and language picks are
 * persisted through SteamInstallOptions immediately, and the cloud panel is composed after the
 * column only while a shortcut exists and its flag is set.
 */
package com.caltania.cmod.steam

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date

@Composable
fun SteamStoreDetails(id: Int, installed: Boolean, state: SteamUiSnapshot) {
    val context = LocalContext.current
    // Keyed on id, so opening another game recreates the state and starts again on the first tab.
    val tab = remember(id) { mutableIntStateOf(0) }
    // Seeded from the saved per-game choice; the id key makes another game load its own saved
    // branch instead of keeping this one's value.
    val branch = remember(id) { mutableStateOf(SteamInstallOptions.branch(context, id)) }
    val language = remember(id) { mutableStateOf(SteamInstallOptions.language(context, id)) }
    val branchMenu = remember { mutableStateOf(false) }
    val languageMenu = remember { mutableStateOf(false) }
    // Reloaded whenever id, sign-in or installed status changes, because SteamCatalog.pics
    // receives installed and state.
    val pics = produceState(initialValue = JSONObject(), id, state.signedIn, installed) {
        value = withContext(Dispatchers.IO) { SteamCatalog.pics(id, installed, context, state) }
    }.value
    // Keyed only on id, so store data is fetched once per game regardless of sign-in.
    val store = produceState(initialValue = JSONObject(), id) { value = withContext(Dispatchers.IO) { SteamCatalog.store(id) } }.value
    val branches = remember(pics) { SteamCatalog.branches(pics) }
    val languages = remember(pics) { SteamCatalog.languages(pics) }
    // Sums the depot sizes for the selected branch and language. Any exception while resolving
    // depots yields 0, which the details tab shows as an unknown size.
    val depotBytes = remember(pics, branch.value, language.value) {
        runCatching { SteamCatalog.depots(pics, branch.value, language.value).sumOf { it.size } }.getOrDefault(0L)
    }
    // Null both when the game is not installed and while the measurement is still running.
    val installedSize = produceState<Long?>(null, id, installed) {
        value = if (installed) withContext(Dispatchers.IO) { SteamCatalog.installedSize(context, id) } else null
    }.value
    // Branch and language the game is currently installed with
    val installedBranch = if (installed) pics.optString("ludashiInstallBranch", "public") else "public"
    // When the game is not installed, or the key is missing, these fall back to "public" and
    // "english". They are compared with the current picks to decide whether to offer a reinstall.
    val installedLanguage = if (installed) pics.optString("ludashiInstallLanguage", "english") else "english"
    // Null until achievement data is available; tab 1 uses that null to choose between the loading
    // and connect messages.
    val achievements = rememberSteamGameSnapshot(context, id).achievements
    val cloudPanel = remember(id) { mutableStateOf(false) }
    // Used as a produceState key, so a different SteamGames.version value on recomposition reruns
    // the shortcut lookup.
    val version = SteamGames.version
    // Null when not installed; a non-null shortcut enables the cloud button and allows the cloud
    // panel to show.
    val shortcut = produceState<Shortcut?>(null, installed, id, version) {
        value = if (installed) withContext(Dispatchers.IO) { SteamCatalog.shortcut(context, id) } else null
    }.value
    // Values of 1 GiB and above are shown in GiB, smaller ones in MiB: 1_610_612_736 gives "1.5
    // GiB" and 524_288_000 gives "500.0 MiB". String.format uses the default locale, so the
    // decimal separator can differ.
    fun readableSize(bytes: Long): String =
        if (bytes >= 1_073_741_824L) String.format("%.1f GiB", bytes / 1_073_741_824.0) else String.format("%.1f MiB", bytes / 1_048_576.0)
    // The order here must match the indices handled in the when block below: 0 details, 1
    // achievements, 2 DLC, 3 cloud, 4 media.
    val tabNames = listOf(uiStr(R.string.steam_store_details), uiStr(R.string.steam_ui_achievements), uiStr(R.string.steam_store_dlc), uiStr(R.string.steam_store_cloud), uiStr(R.string.steam_store_media))
    // Refreshes achievements without forcing whenever tab 1 becomes selected while signed in and
    // no game is running. It reruns on a tab switch, a game change or a sign-in change.
    LaunchedEffect(tab.intValue, id, state.signedIn) {
        if (tab.intValue == 1 && state.signedIn && !state.gameActive) {
            SteamUserData.refreshAchievements(context, id)
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScrollableTabRow(
            selectedTabIndex = tab.intValue,
            edgePadding = 12.dp,
        ) {
            tabNames.forEachIndexed { index, name ->
                Tab(selected = tab.intValue == index, onClick = { tab.intValue = index }, text = { Text(name) })
            }
        }
        // The body is held between 96 and 270 dp and scrolls on its own. verticalScroll gives its
        // children unbounded height, so lazy lists inside must set their own max height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 96.dp, max = 270.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            when (tab.intValue) {
                0 -> {
                    // Strips HTML tags before display, so "<b>Fast</b> racing" becomes "Fast
                    // racing".
                    val details = store.optString("short_description").replace(Regex("<[^>]+>"), "").trim()
                    if (details.isNotBlank()) Text(details, style = MaterialTheme.typography.bodyMedium)
                    // An installed game uses its measured size. If it is not installed, or the
                    // measurement is still null, the depot sum for the current picks is shown
                    // instead; a result of 0 shows as unknown.
                    val gameSize = installedSize?.takeIf { installed } ?: depotBytes
                    Text(
                        uiStr(
                            R.string.steam_store_game_size,
                            if (gameSize > 0L) readableSize(gameSize) else uiStr(R.string.steam_store_size_unknown),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The pickers and the apply button appear only when app info contains a depots
                    // object.
                    if (pics.optJSONObject("depots") != null) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Box(modifier = Modifier.weight(1f)) {
                                OutlinedButton(
                                    onClick = { branchMenu.value = true },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !state.downloading && !state.gameActive,
                                    contentPadding = PaddingValues(horizontal = 10.dp),
                                ) {
                                    Text(branch.value, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                }
                                DropdownMenu(expanded = branchMenu.value, onDismissRequest = { branchMenu.value = false }) {
                                    for (name in branches) {
                                        DropdownMenuItem(
                                            text = { Text(name) },
                                            onClick = {
                                                SteamInstallOptions.setBranch(context, id, name)
                                                branch.value = name
                                                branchMenu.value = false
                                            },
                                        )
                                    }
                                }
                            }
                            Box(modifier = Modifier.weight(1f)) {
                                OutlinedButton(
                                    onClick = { languageMenu.value = true },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !state.downloading && !state.gameActive,
                                    contentPadding = PaddingValues(horizontal = 10.dp),
                                ) {
                                    Text(uiStr(R.string.steam_store_language) + ": " + language.value, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                }
                                DropdownMenu(expanded = languageMenu.value, onDismissRequest = { languageMenu.value = false }) {
                                    for (name in languages) {
                                        DropdownMenuItem(
                                            text = { Text(name) },
                                            onClick = {
                                                SteamInstallOptions.setLanguage(context, id, name)
                                                language.value = name
                                                languageMenu.value = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // The apply button appears only when the installed branch or language
                        // differs from the picks. For example, installed public/english with beta
                        // selected shows it.
                        if (installed && (installedBranch != branch.value || installedLanguage != language.value)) {
                            TextButton(
                                onClick = { SteamSession.install(id) },
                                enabled = state.signedIn && !state.downloading && !state.gameActive,
                            ) {
                                Text(uiStr(R.string.steam_store_apply_install))
                            }
                        }
                    }
                    val common = pics.optJSONObject("common")
                    val developers = store.optJSONArray("developers")
                    val publishers = store.optJSONArray("publishers")
                    for ((label, array) in listOf(uiStr(R.string.steam_ui_developer) to developers, uiStr(R.string.steam_ui_publisher) to publishers)) {
                        // array!! is reached only when array is non-null, because a null array
                        // gives the range 0 until 0 and map runs no iterations. Blank names are
                        // dropped, and an empty result hides the line.
                        val names = (0 until (array?.length() ?: 0)).map { array!!.optString(it) }.filter { it.isNotBlank() }
                        if (names.isNotEmpty()) Text("$label: ${names.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                    }
                    // Prefers the store's release_date.date and falls back to the app info
                    // common.steam_release_date when that is blank or missing.
                    val release = store.optJSONObject("release_date")?.optString("date").orEmpty()
                        .ifBlank { common?.optString("steam_release_date").orEmpty() }
                    if (release.isNotBlank()) Text(uiStr(R.string.steam_ui_release, release), style = MaterialTheme.typography.bodySmall)
                    // The no-data message needs a blank description, a blank release and a missing
                    // developers array; publishers and size are not checked.
                    if (details.isBlank() && release.isBlank() && developers == null) Text(uiStr(R.string.steam_store_no_data))
                }
                1 -> {
                    // While the "achievements-$id" job is busy a loading message is shown;
                    // otherwise the user is prompted to connect.
                    if (achievements == null) {
                        Text(
                            if (SteamUserData.busy("achievements-$id")) uiStr(R.string.steam_ui_loading_achievements) else uiStr(R.string.steam_ui_connect_achievements),
                        )
                        // Retry passes true, unlike the tab-open refresh above, and is offered
                        // only when signed in and no game is running.
                        if (state.signedIn && !state.gameActive) TextButton(onClick = { SteamUserData.refreshAchievements(context, id, true) }) { Text(uiStr(R.string.steam_ui_retry)) }
                    } else {
                        // Shows unlocked versus total, e.g. 3 unlocked of 10 rows fills the string
                        // with 3 and 10.
                        Text(uiStr(R.string.steam_ui_ach_count, achievements.count { it.unlocked }, achievements.size))
                        // This explicit max height is what allows a lazy list inside the
                        // vertically scrolling parent, which would otherwise measure it with
                        // unbounded height.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().heightIn(max = 210.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            items(achievements) { row ->
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Box(modifier = Modifier.size(48.dp)) {
                                        AsyncImage(
                                            url = row.icon,
                                            cacheKey = "steam-achievement-${row.key}-${if (row.unlocked) "on" else "off"}",
                                            modifier = Modifier.size(48.dp),
                                        )
                                    }
                                    Spacer(Modifier.width(10.dp))
                                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(row.title, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                                            if (row.hidden) {
                                                Text(
                                                    " ${uiStr(R.string.steam_ui_hidden)}",
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
                                                )
                                            }
                                        }
                                        if (row.description.isNotBlank()) Text(row.description, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                                        Text(
                                            if (row.unlocked) row.global?.let { global -> uiStr(R.string.steam_store_ach_global, global) } ?: "" else uiStr(R.string.steam_store_ach_local),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
                                        )
                                    }
                                    Spacer(Modifier.width(10.dp))
                                    Text(if (row.unlocked) uiStr(R.string.steam_ui_unlocked) else uiStr(R.string.steam_ui_locked), color = if (row.unlocked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f))
                                }
                            }
                        }
                    }
                }
                2 -> {
                    // optInt yields 0 for entries that are not numbers, and takeIf drops them
                    // together with negative ids.
                    val dlcArray = store.optJSONArray("dlc") ?: JSONArray()
                    // Fall back to the app info DLC list when the store lists none
                    val dlc = (0 until dlcArray.length()).mapNotNull { index -> dlcArray.optInt(index).takeIf { it > 0 } }.ifEmpty {
                        pics.optJSONObject("extended")?.optString("listofdlc").orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
                    }
                    // Keyed on the joined id string rather than the list instance, so the names
                    // fetch reruns only when the ids change. Nothing is fetched when signed out or
                    // when there are no DLC.
                    val dlcNames = produceState(emptyMap<Int, String>(), id, dlc.joinToString(","), state.signedIn) {
                        value = if (!state.signedIn || dlc.isEmpty()) emptyMap() else withContext(Dispatchers.IO) { SteamStoreMetadata.names(dlc) }
                    }.value
                    if (dlc.isEmpty()) {
                        Text(uiStr(R.string.steam_store_no_dlc))
                    } else {
                        Text(uiStr(R.string.steam_store_dlc_count, dlc.size), style = MaterialTheme.typography.bodySmall)
                        // The count shows every DLC, but at most 60 rows are drawn. Rows without a
                        // fetched name are labelled by position, so the third becomes "DLC 3".
                        dlc.take(60).forEachIndexed { index, dlcId ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Icon(Icons.Outlined.Extension, null, modifier = Modifier.size(18.dp))
                                Text(dlcNames[dlcId].orEmpty().ifBlank { "DLC ${index + 1}" }, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
                3 -> {
                    // The pair holds (listing, "") on success and (null, message) on failure. It
                    // also holds (null, "") while loading, when signed out, or while a game runs.
                    // runInterruptible lets a key change or leaving the tab interrupt the blocking
                    // fetch.
                    val cloud = produceState<Pair<JSONObject?, String>>(null to "", id, state.signedIn, state.gameActive, tab.intValue) {
                        value = if (!state.signedIn || state.gameActive) {
                            null to ""
                        } else {
                            runInterruptible(Dispatchers.IO) {
                                val result = runCatching { SteamStoreMetadata.cloudListing(id) }
                                val error = result.exceptionOrNull()
                                // Uses a fixed text when the exception has no message, so a
                                // failure never shows as blank and falls through to the checking
                                // state.
                                if (error == null) result.getOrNull() to "" else null to (error.message ?: "Steam Cloud unavailable")
                            }
                        }
                    }.value
                    // The order matters: an error takes precedence over the null listing. A
                    // signed-in user with a game running also sees the checking message, because
                    // the pair stays null.
                    if (!state.signedIn) {
                        Text(uiStr(R.string.steam_ui_enable_signin))
                    } else if (cloud.second.isNotBlank()) {
                        Text(cloud.second, color = MaterialTheme.colorScheme.error)
                        Text(uiStr(R.string.steam_cloud_client_fallback), style = MaterialTheme.typography.bodySmall)
                    } else if (cloud.first == null) {
                        Text(uiStr(R.string.steam_native_cloud_checking))
                    } else {
                        val files = cloud.first?.optJSONArray("files") ?: JSONArray()
                        // Counts only files whose persistState is 0; optInt also returns 0 when
                        // the key is absent.
                        val active = (0 until files.length()).map { files.getJSONObject(it) }.filter { it.optInt("persistState") == 0 }
                        Text(uiStr(R.string.steam_cloud_files_found, active.size))
                        // Uses the newest timestamp, which is in seconds and is multiplied by 1000
                        // for Date. A missing or zero maximum hides the line.
                        active.maxOfOrNull { it.optLong("timestamp") }?.takeIf { it > 0L }?.let { timestamp ->
                            Text(uiStr(R.string.steam_cloud_save_date, DateFormat.getDateTimeInstance().format(Date(timestamp * 1000))))
                        }
                    }
                    // Without an installed shortcut there is no container for the panel, so a
                    // setup hint is shown instead of the button.
                    if (shortcut != null) {
                        Button(
                            onClick = { cloudPanel.value = true },
                            enabled = state.signedIn && !state.gameActive && !SteamNativeCloud.busy,
                        ) {
                            Text(uiStr(R.string.steam_store_cloud))
                        }
                    } else {
                        Text(uiStr(R.string.steam_store_cloud_setup), style = MaterialTheme.typography.bodySmall)
                    }
                }
                4 -> {
                    val screenshots = store.optJSONArray("screenshots") ?: JSONArray()
                    val movies = store.optJSONArray("movies") ?: JSONArray()
                    if (screenshots.length() == 0 && movies.length() == 0) Text(uiStr(R.string.steam_store_no_media))
                    else {
                        val thumbnails = (0 until screenshots.length()).mapNotNull { index ->
                            screenshots.optJSONObject(index)?.optString("path_thumbnail")?.takeIf { it.startsWith("https://") }
                        }
                        LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            items(thumbnails) { thumbnail ->
                                AsyncImage(thumbnail, modifier = Modifier.size(160.dp, 90.dp))
                            }
                        }
                        if (movies.length() > 0) {
                            Text(uiStr(R.string.steam_store_videos))
                            for (index in 0 until movies.length()) {
                                val movie = movies.optJSONObject(index) ?: continue
                                val url = movie.optJSONObject("mp4")?.optString("max") ?: ""
                                TextButton(
                                    onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                                    enabled = url.startsWith("https://"),
                                ) {
                                    Icon(Icons.Outlined.PlayCircleOutline, null)
                                    Spacer(Modifier.width(6.dp))
                                    // Untitled videos fall back to the videos label.
                                    Text(movie.optString("name").ifBlank { uiStr(R.string.steam_store_videos) }, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Composed outside the tab column so it does not sit inside the scrolling body. Dismissing it
    // clears the flag, and the flag also resets when id changes.
    shortcut?.takeIf { cloudPanel.value }?.let { panelShortcut ->
        SteamNativeCloudPanel(id, panelShortcut.container, { cloudPanel.value = false })
    }
}
