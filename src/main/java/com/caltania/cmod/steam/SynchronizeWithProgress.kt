package com.caltania.cmod.steam

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the sync's string result, or a failure holding the thrown exception. Progress posts are
 * queued, so the counters may update after this returns.
 */
internal suspend fun synchronizeWithProgress(
    context: Context,
    plan: SteamNativeCloud.Plan,
    direction: SteamNativeCloud.Direction,
    finished: MutableIntState,
    total: MutableIntState,
): Result<String> =
    withContext(Dispatchers.IO) {
        runCatching {
            SteamNativeCloud.synchronize(context, plan, direction) { done, count ->
                // Progress is reported off the main thread; publish it to the UI state on the main looper.
                Handler(Looper.getMainLooper()).post {
                    finished.intValue = done
                    total.intValue = count
                }
            }
        }
    }
