/*
 * Starts a store install from screen state. The game's session is first kept on the IO dispatcher.
 * Only if that succeeds does the foreground StoreDownloadService start, with the game and the
 * chosen upload passed as JSON string extras. On failure, the error state gets the exception's
 * message.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Keeps the store session for the game on IO, then hands the chosen upload to the download service.
internal suspend fun installSelectedGame(
    game: StoreGame?,
    resolved: MutableState<StoreGame?>,
    context: Context,
    storeId: String,
    container: MutableIntState,
    downloads: MutableState<List<JSONObject>>,
    selected: MutableIntState,
    error: MutableState<String>,
) {
    // A resolved game takes precedence over the passed one. If both are null, the !! throws here,
    // outside runCatching, so the exception reaches the caller rather than the error state.
    val target = resolved.value ?: game!!
    withContext(Dispatchers.IO) { runCatching { StoreSessions.keepGame(context, target) } }
        .onSuccess {
            val intent = Intent(context, StoreDownloadService::class.java)
                .putExtra("store", storeId)
                .putExtra("game", target.json().toString())
                .putExtra("container", container.intValue)
                .putExtra("upload", downloads.value[selected.intValue].toString())
            context.startForegroundService(intent)
        }
        .onFailure { error.value = it.message.orEmpty() }
}
