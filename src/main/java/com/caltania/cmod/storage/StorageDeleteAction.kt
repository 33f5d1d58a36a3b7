/*
 * Removes the given storage entries off the main thread, then resets the working and delete-dialog
 * states and bumps the refresh counter.
 */
package com.caltania.cmod.storage

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caltania.cmod.steam.SteamGames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StorageDeleteAction(
    private val targets: List<StorageEntry>,
    private val activity: StorageActivity,
    private val workingState: MutableState<Boolean>,
    private val deleteState: MutableState<List<StorageEntry>?>,
    private val refreshCount: MutableIntState,
    private val errorState: MutableState<String>,
) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) {
            // The first failing removal stops the loop, and entries already removed stay removed.
            runCatching {
                targets.forEach { StorageRepository.remove(activity.applicationContext, it) }
            }
        }
        workingState.value = false
        deleteState.value = null
        if (result.isSuccess) {
            SteamGames.changed()
            // Both outcomes increment refreshCount, so the list reloads after a partial failure as
            // well.
            refreshCount.intValue++
        }
        result.exceptionOrNull()?.let {
            errorState.value = it.message ?: ""
            refreshCount.intValue++
        }
    }
}
