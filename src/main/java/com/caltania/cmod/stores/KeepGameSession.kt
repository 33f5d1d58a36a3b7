/*
 * Keeps the store session for the resolved or passed game on the IO dispatcher, storing any
 * failure message in the error state.
 */
package com.caltania.cmod.stores

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun keepGameSession(
    context: Context,
    game: StoreGame?,
    resolved: MutableState<StoreGame?>,
    error: MutableState<String>,
) {
    withContext(Dispatchers.IO) {
        runCatching {
            // This runs inside runCatching, so a null game here ends up in error instead of being
            // thrown.
            val target = resolved.value ?: game!!
            StoreSessions.keepGame(context, target)
        }
    }.onFailure { error.value = it.message.orEmpty() }
}
