/*
 * Calls ItchCatalog.rememberGame and returns a Result, so anything it throws becomes a failure
 * instead of escaping.
 */
package com.caltania.cmod.stores

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.openResult(context: Context, game: StoreGame): Result<Unit> =
    runCatching { ItchCatalog.rememberGame(context, game) }
