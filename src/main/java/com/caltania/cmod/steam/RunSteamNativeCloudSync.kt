/*
 * Runs a sync for the chosen plan and direction, then moves its outcome into UI state: result text
 * on success, error text otherwise.
 */
package com.caltania.cmod.steam

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal suspend fun runSteamNativeCloudSync(
    context: Context,
    selectedPlan: SteamNativeCloud.Plan,
    selected: SteamNativeCloud.Direction,
    finished: MutableIntState,
    total: MutableIntState,
    transferring: MutableState<Boolean>,
    result: MutableState<String>,
    transferError: MutableState<String>,
) {
    val outcome = synchronizeWithProgress(context, selectedPlan, selected, finished, total)
    // Cleared before either outcome is written, whether the sync succeeded or failed.
    transferring.value = false
    outcome.onSuccess { result.value = it }
    // A failure without a message falls back to the localized generic failure text.
    outcome.onFailure { transferError.value = it.message ?: uiStr(R.string.steam_cloud_failed) }
}
