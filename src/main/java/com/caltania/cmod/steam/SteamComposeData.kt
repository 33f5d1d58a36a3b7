/*
 * Exposes Steam data to Compose as state that loads off the main thread. Each function starts from
 * an empty value, runs its loading on Dispatchers.IO inside produceState, and swaps in the result
 * when done. Changing any key passed to produceState restarts the load, so callers recompose with
 * fresh data.
 */
package com.caltania.cmod.steam

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.caltania.cmod.ui.library.LibraryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun rememberSteamLibrary(
    context: Context,
    json: String,
    enabled: Boolean = true,
    filterType: String = "game",
    mainLibraryOnly: Boolean = false,
): List<LibraryItem> {
    val games = SteamGames
    // The version keys restart loading when games or artwork change, even if the JSON stays the
    // same.
    return produceState(
        initialValue = emptyList<LibraryItem>(),
        json,
        enabled,
        games.version,
        SteamLibrary.artworkVersion,
        filterType,
        mainLibraryOnly,
    ) {
        value = if (enabled) {
            withContext(Dispatchers.IO) { SteamLibrary.items(context, json, filterType, mainLibraryOnly) }
        } else {
            // A disabled library yields an empty list without any IO work.
            emptyList()
        }
    }.value
}

@Composable
fun rememberSteamUserSnapshot(context: Context): SteamUserSnapshot {
    // Reading intValue during composition recomposes this function when the revision changes, and
    // the new key reloads the snapshot.
    val revision = SteamUserData.contentRevision.intValue
    return produceState(initialValue = SteamUserSnapshot(), revision) {
        value = withContext(Dispatchers.IO) {
            val owned = SteamUserData.owned(context)
            SteamUserSnapshot(
                profile = SteamUserData.profile(context),
                owned = List(owned.length()) { owned.getJSONObject(it) }
                    .associateBy { it.optInt("appId") },
                achievements = SteamUserData.cachedAchievements(context),
            )
        }
    }.value
}

@Composable
fun rememberSteamGameSnapshot(context: Context, id: Int): SteamGameSnapshot {
    val revision = SteamUserData.contentRevision.intValue
    return produceState(initialValue = SteamGameSnapshot(), id, revision) {
        value = withContext(Dispatchers.IO) {
            SteamGameSnapshot(
                ready = true,
                info = runCatching { SteamGames.info(context, id) }.getOrDefault(JSONObject()),
                play = SteamUserData.game(context, id),
                achievements = SteamUserData.achievementData(context, id)
                    ?.let { SteamUserData.parseAchievements(it, id) },
            )
        }
    }.value
}
