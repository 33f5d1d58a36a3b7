/*
 * Drives a Steam library metadata load one step at a time: each call to step reads a JSON snapshot
 * from the gateway, waits for licenses, then requests package metadata and then owned app metadata
 * in batches of up to 100 entries, updating progress and message. Ids the gateway confirms are
 * remembered until reset, so later steps move on to the next batch. Once loading is false, step
 * does nothing until reset is called. Any exception ends the load and becomes the error and
 * message text.
 */
package com.caltania.cmod.steam

import org.json.JSONArray
import org.json.JSONObject

class SteamLibrarySync {
    /**
     * packages and apps return the ids whose metadata arrived, or null when the whole request
     * failed; tokens supplies app tokens that take priority over the snapshot's own.
     */
    interface Gateway {
        fun snapshot(): String
        fun packages(ids: List<Int>, tokens: List<Long>): Set<Int>?
        fun tokens(ids: List<Int>): Map<Int, Long>
        fun apps(ids: List<Int>, tokens: List<Long>): Set<Int>?
    }

    private var forceRefresh = false
    private val packagesDone = mutableSetOf<Int>()
    private val appsDone = mutableSetOf<Int>()
    /**
     * Missed-id counts keyed as "kind:id" persist across steps and are cleared only by reset.
     */
    private val attempts = mutableMapOf<String, Int>()
    private var started: Long? = null

    var loading = true; private set
    var progress = 0; private set
    var message = "Loading Steam library… 0%"; private set
    var error = ""; private set

    fun reset(forceRefresh: Boolean = false) {
        this.forceRefresh = forceRefresh
        loading = true; progress = 0; error = ""
        message = "Loading Steam library… 0%"
        packagesDone.clear(); appsDone.clear(); attempts.clear()
        started = null
    }

    fun step(gateway: Gateway, licensesReceived: Boolean, now: Long) {
        if (!loading) return
        // The first step after reset fixes the start time that the license wait limit is measured
        // from.
        val activeSince = started ?: now.also { started = it }
        try {
            val json = JSONObject(gateway.snapshot())
            val packages = json.optJSONArray("packages")
            if (!licensesReceived) {
                if (now - activeSince >= 45_000) {
                    throw IllegalStateException("Steam did not return your licenses. Try loading the library again.")
                }
                message = "Loading Steam library… $progress%"
                return
            }

            // Packages fill the first half of the progress, owned apps the second half.
            val nextPackages = (0 until (packages?.length() ?: 0))
                .map { packages!!.getJSONObject(it) }
                .filter { it.getInt("id") !in packagesDone && (forceRefresh || !it.optBoolean("pics_fetched")) }
                .take(100)
            if (nextPackages.isNotEmpty()) {
                val ids = nextPackages.map { it.getInt("id") }
                message = "Loading Steam library… $progress%"
                // Tokens are parsed as unsigned 64-bit values and kept as the same bits in a Long;
                // a missing token becomes 0.
                val fetched = gateway.packages(ids, nextPackages.map { it.optString("access_token", "0").toULong().toLong() })
                    ?: throw IllegalStateException("Steam package metadata request failed. Try loading the library again.")
                // A third miss for the same id throws here, and the catch below ends the load.
                confirm("package", ids, fetched, packagesDone)
                val total = packages!!.length()
                // Total counts every package, including ones skipped as already fetched: 30
                // confirmed of 120 gives 30 * 50 / 120 = 12; maxOf keeps progress from moving
                // backwards.
                progress = maxOf(progress, packagesDone.size * 50 / total)
                message = "Loading Steam library… $progress%"
                return
            }

            val owned = json.optJSONArray("owned_apps")
            val nextApps = (0 until (owned?.length() ?: 0))
                .map { owned!!.getJSONObject(it) }
                .filter { it.getInt("id") !in appsDone && (forceRefresh || !it.optBoolean("pics_fetched")) }
                .take(100)
            if (nextApps.isNotEmpty()) {
                val ids = nextApps.map { it.getInt("id") }
                message = "Loading Steam library… $progress%"
                val appTokens = gateway.tokens(ids)
                val fetched = gateway.apps(ids, nextApps.map { app -> appTokens[app.getInt("id")] ?: app.optString("access_token", "0").toULong().toLong() })
                    ?: throw IllegalStateException("Steam game metadata request failed. Try loading the library again.")
                confirm("game", ids, fetched, appsDone)
                val total = owned!!.length()
                // 80 of 100 apps confirmed gives 50 + 40 = 90; the cap at 99 leaves 100 for the
                // finished state.
                progress = maxOf(progress, (50 + appsDone.size * 50 / total).coerceAtMost(99))
                message = "Loading Steam library… $progress%"
                return
            }

            // Reached only when neither list has an entry still pending.
            loading = false
            progress = 100
            message = "Steam library is up to date"
        } catch (t: Exception) {
            loading = false
            error = t.message ?: "Steam library could not be loaded"
            message = error
        }
    }

    /**
     * Ids that come back without being requested are ignored; each requested id missing from the
     * reply adds one attempt.
     */
    private fun confirm(kind: String, requested: List<Int>, received: Set<Int>, done: MutableSet<Int>) {
        done.addAll(requested.filter { it in received })
        requested.filter { it !in received }.forEach { id ->
            val key = "$kind:$id"
            val count = (attempts[key] ?: 0) + 1
            attempts[key] = count
            if (count >= 3) throw IllegalStateException("Steam returned incomplete $kind metadata. Reload the library to retry.")
        }
    }
}
