/*
 * Gathers app metadata from three sources. Store details come over HTTP with a small in-memory
 * cache, names come from SteamSession's app info, and Steam Cloud file listings are produced on
 * SteamSession's worker and handed back through a future with a timeout.
 */
package com.caltania.cmod.steam

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject

object SteamStoreMetadata {
    /**
     * Holds up to 32 entries as JSON text, and each hit parses a fresh JSONObject.
     */
    private val cache = android.util.LruCache<Int, String>(32)

    @Throws(java.io.IOException::class, org.json.JSONException::class)
    fun fetch(id: Int): JSONObject {
        cache.get(id)?.let { return JSONObject(it) }
        val connection = (URL("https://store.steampowered.com/api/appdetails?appids=$id&cc=us&l=english")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 12_000; setRequestProperty("Accept", "application/json")
        }
        try {
            // A non-200 response yields an empty object, which is not cached.
            if (connection.responseCode != 200) return JSONObject()
            // The body is cut at 1,500,000 characters; a cut body fails to parse and throws
            // JSONException.
            val body = connection.inputStream.bufferedReader().use { it.readText() }.take(1_500_000)
            // The response is keyed by the id as a string, and only its "data" object is cached.
            return JSONObject(body).optJSONObject(id.toString())?.optJSONObject("data")?.also { cache.put(id, it.toString()) } ?: JSONObject()
        } finally { connection.disconnect() }
    }

    /** The names of these apps from their PICS app info; apps without one are left out. */
    fun names(ids: List<Int>): Map<Int, String> = ids.mapNotNull { id ->
        runCatching { SteamSession.info(id).optJSONObject("common")?.optString("name") }.getOrNull()
            ?.takeIf(String::isNotBlank)?.let { id to it }
    }.toMap()

    @Throws(
        InterruptedException::class,
        java.util.concurrent.ExecutionException::class,
        java.util.concurrent.TimeoutException::class
    )
    fun cloudListing(id: Int): JSONObject {
        val result = CompletableFuture<JSONObject>()
        SteamSession.work {
            // Skips the work when the caller has already given up and cancelled.
            if (result.isCancelled) return@work
            runCatching {
                check(SteamSession.signedIn && !SteamSession.gameActive)
                val listing = SteamSession.session?.getCloudFileList(id) ?: throw IllegalStateException("Steam Cloud unavailable")
                result.complete(JSONObject(listing))
            }.onFailure(result::completeExceptionally)
        }
        // Waits up to 35 seconds; cancelling in finally lets late-running work see isCancelled,
        // and has no effect once the future is completed.
        try { return result.get(35, TimeUnit.SECONDS) } finally { result.cancel(false) }
    }
}
