/*
 * Shows a full-width button that opens a dialog with a store game's developer, publisher, release
 * date and download language. Details start from an object nested in the passed record. A per-game
 * cache file then replaces them, and a stale cache may be refreshed from the store and written
 * back. Every displayed value is derived from the current information object, so a refresh
 * recomposes the dialog text.
 */
package com.caltania.cmod.stores

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.gog.GogApi
import com.caltania.cmod.gog.GogSettings
import com.caltania.cmod.ui.uiStr
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun StoreInformation(storeId: String, gameId: String, record: JSONObject) {
    // Keyed on store and game, so switching to another game recreates the flag closed.
    var open by remember(storeId, gameId) { mutableStateOf(false) }
    OutlinedButton(
        onClick = { open = true },
        modifier = Modifier.fillMaxWidth(),
        content = { Text(uiStr(R.string.steam_ui_game_info)) },
    )
    // Until the dialog is opened, nothing below runs, including the cache read and network
    // refresh.
    if (!open) return
    val context = LocalContext.current
    // Tries three nesting layouts in order and falls back to an empty object when none exists.
    val seed = remember(record) {
        record.optJSONObject("information")
            ?: record.optJSONObject("game")?.optJSONObject("metadata")?.optJSONObject("information")
            ?: record.optJSONObject("game")?.optJSONObject("metadata")?.optJSONObject("product")?.optJSONObject("productDetail")?.optJSONObject("details")
            ?: JSONObject()
    }
    val information by produceState(initialValue = seed, storeId, gameId) {
        val file = File(context.filesDir, "store-information/$storeId-${storeHash(gameId)}.json")
        // A missing or unparsable cache file yields the seed instead.
        value = withContext(Dispatchers.IO) { runCatching { JSONObject(file.readText()) }.getOrDefault(seed) }
        // Network refresh is skipped while store sessions are paused or GOG is disabled, leaving
        // the cached or seed value shown.
        if (StoreSessions.paused) return@produceState
        if (storeId == "gog" && !GogSettings.enabled(context)) return@produceState
        // The cached copy is refreshed at most once a day.
        if (System.currentTimeMillis() - file.lastModified() <= 86_400_000L) return@produceState
        // A missing file reports a last-modified time of 0, so it always counts as stale.
        val fetched = withContext(Dispatchers.IO) {
            runCatching {
                val json = when (storeId) {
                    "gog" -> GogApi.product(gameId, true)
                    "itch" -> if (ItchApi.key(context).isBlank()) ItchConnector.information(context, gameId) else seed
                    else -> seed
                }
                // Only non-empty results are cached, which also renews the file's timestamp; any
                // exception here falls back to the seed without writing.
                if (json.length() > 0) atomicStoreFile(file, json.toString())
                json
            }.getOrDefault(seed)
        }
        // An empty result keeps whatever was shown before.
        if (fetched.length() > 0) value = fetched
    }
    // Prefers a plain developer string, else joins the developers array: objects give their name,
    // strings are used as-is, blanks are dropped, so [{"name":"A"},"B",""] gives "A, B".
    val developer = remember(information) {
        information.optString("developer").ifBlank {
            information.optJSONArray("developers")?.let { array ->
                buildList { for (i in 0 until array.length()) add(when (val item = array.opt(i)) { is JSONObject -> item.optString("name"); is String -> item; else -> null }?.takeIf { it.isNotBlank() }) }.filterNotNull().joinToString(", ")
            } ?: ""
        }
    }
    val publisher = information.optJSONObject("publisher")?.optString("name") ?: information.optString("publisher")
    val release = remember(information) {
        val rawDate = information.optString("release_date").ifBlank { information.optString("releaseDate") }
        runCatching {
            // Only the first ten characters are parsed as an ISO date, so "2020-05-14T00:00:00"
            // shows as a localized medium date; unparsable text is shown raw.
            LocalDate.parse(rawDate.take(10)).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
        }.getOrDefault(rawDate)
    }
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }, content = { Text(uiStr(R.string.ok)) }) },
        title = { Text(uiStr(R.string.steam_ui_game_info)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (developer.isNotBlank()) Text(uiStr(R.string.steam_ui_developer) + ": " + developer, style = MaterialTheme.typography.bodySmall)
                if (publisher.isNotBlank()) Text(uiStr(R.string.steam_ui_publisher) + ": " + publisher, style = MaterialTheme.typography.bodySmall)
                if (release.isNotBlank()) Text(uiStr(R.string.steam_ui_release, release), style = MaterialTheme.typography.bodySmall)
                // The language comes from the record itself, not from the fetched information.
                record.optString("language").takeIf { it.isNotBlank() }?.let { Text(uiStr(R.string.store_download_language) + ": " + it) }
                // Shown only when all four fields are blank.
                if (developer.isBlank() && publisher.isBlank() && release.isBlank() && record.optString("language").isBlank()) Text(uiStr(R.string.store_no_game_info))
            }
        },
    )
}
