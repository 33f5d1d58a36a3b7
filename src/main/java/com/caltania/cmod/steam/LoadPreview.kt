/*
 * Builds a cloud sync plan for one container on the IO dispatcher, returning any thrown exception
 * as a failed Result.
 */
package com.caltania.cmod.steam

import android.content.Context

import com.caltania.cmod.container.Container

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadPreview(
    context: Context,
    id: Int,
    container: Container,
): Result<SteamNativeCloud.Plan> = withContext(Dispatchers.IO) {
    runCatching { SteamNativeCloud.preview(context, id, container) }
}
