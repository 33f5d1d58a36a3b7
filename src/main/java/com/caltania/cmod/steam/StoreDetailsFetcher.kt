/*
 * Runs SteamStoreMetadata.fetch for one id as a scope-taking suspend function, mapping failures
 * other than cancellation to an empty JSONObject.
 */
package com.caltania.cmod.steam

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class StoreDetailsFetcher(private val id: Int) : suspend (CoroutineScope) -> JSONObject? {
    override suspend fun invoke(scope: CoroutineScope): JSONObject? {
        return try {
            SteamStoreMetadata.fetch(id)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates past the catch-all below.
            throw e
        } catch (e: Throwable) {
            // Any failure yields an empty object instead of an error.
            JSONObject()
        }
    }
}
