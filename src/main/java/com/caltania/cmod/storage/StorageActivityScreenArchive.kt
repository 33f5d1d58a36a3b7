/*
 * Runs a restore or a backup of the chosen parts on the IO dispatcher, then reports the result
 * through Compose state owned by the caller. On success it sets the matching done message and
 * notifies SteamGames. Any other exception puts its message, or an empty string, into the error
 * state.
 */
package com.caltania.cmod.storage

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caltania.cmod.R
import com.caltania.cmod.steam.SteamGames
import com.caltania.cmod.ui.uiStr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StorageActivity.archive(
    restore: Boolean,
    uri: Uri,
    parts: Set<BackupPart>,
    message: MutableState<String>,
    error: MutableState<String>,
    running: MutableState<Boolean>,
    refresh: MutableIntState,
) {
    try {
        withContext(Dispatchers.IO) {
            if (restore) restore(uri, parts) else backup(uri, parts)
        }
        message.value =
            uiStr(if (restore) R.string.storage_restore_done else R.string.storage_backup_done)
        SteamGames.changed()
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as an error.
        throw cause
    } catch (cause: Exception) {
        error.value = cause.message ?: ""
    } finally {
        // Runs on every outcome, so the running flag always clears and the refresh counter always
        // bumps.
        running.value = false
        refresh.intValue++
    }
}
