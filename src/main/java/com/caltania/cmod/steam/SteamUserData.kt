/*
 * Caches a signed-in Steam user's profile, owned-games list and per-game achievement replies as
 * JSON files in a per-account directory in app storage, and turns achievement replies into sorted
 * Achievement records. Every reader reads revision.intValue before touching disk, so Compose
 * callers re-read the files when it changes. Writes go through request, which admits one keyed job
 * at a time onto SteamSession.work, and through save, which writes a temp file and renames it. A
 * failed job leaves its message in error instead of throwing to the caller.
 */
package com.caltania.cmod.steam

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.caltania.cmod.feature.stores.steam.ludashisteam.LudashiSteamSession
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object SteamUserData {
    /**
     * Bumped when a request starts, when it ends and when the stored persona changes, which makes
     * every observing reader reload.
     */
    val revision = mutableIntStateOf(0)
    /**
     * Bumped after each successful file write.
     */
    val contentRevision = mutableIntStateOf(0)

    /**
     * Keys of requests in flight; request admits a key only while the set is empty, so it never
     * holds more than one.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()

    /**
     * Message of the last failed request, cleared when a new one starts; a failure without a
     * message also leaves it empty.
     */
    @get:JvmName("getError")
    @Volatile var error = ""
        private set

    /**
     * Null when there are no stored credentials or the id is not positive; readers then return
     * their empty defaults and request does nothing.
     */
    private fun root(context: Context): File? =
        SteamCredentials.load(context)
            ?.optLong("id")
            ?.takeIf { it > 0 }
            ?.let { File(context.filesDir, "steam-user/$it") }

    private fun file(context: Context, name: String) = root(context)?.let { File(it, name) }

    /**
     * The revision read exists only to subscribe the caller; a missing or malformed file yields an
     * empty object.
     */
    fun profile(context: Context) =
        revision.intValue.let { file(context, "profile.json") }
            ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() } ?: JSONObject()

    fun owned(context: Context) =
        revision.intValue.let { file(context, "owned.json") }
            ?.let { runCatching { JSONArray(it.readText()) }.getOrNull() } ?: JSONArray()

    /**
     * Linear scan of the cached list that returns the first entry whose appId matches, or null.
     */
    fun game(context: Context, id: Int) =
        owned(context).let { games -> (0 until games.length()).map { games.getJSONObject(it) } }
            .firstOrNull { it.optInt("appId") == id }

    /**
     * Unlike profile and owned, this returns null rather than an empty object when the file is
     * missing or unreadable.
     */
    fun achievementData(context: Context, id: Int) =
        revision.intValue.let { file(context, "achievements-$id.json") }
            ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }

    fun cachedAchievements(context: Context): Map<Int, List<Achievement>> {
        revision.intValue
        // A file named achievements-440.json yields id 440; a leftover achievements-440.json.tmp
        // fails toInt and, like any unparsable file, is dropped by runCatching.
        return root(context)?.listFiles().orEmpty()
            .filter { it.name.startsWith("achievements-") }
            .mapNotNull {
                runCatching {
                    val id = it.nameWithoutExtension.removePrefix("achievements-").toInt()
                    id to parseAchievements(JSONObject(it.readText()), id)
                }.getOrNull()
            }
            .toMap()
    }

    /**
     * Merges a persona reply with the cached profile; a blank name falls back to the cached one,
     * and nothing is written if both are blank.
     */
    fun capturePersona(context: Context, raw: String?) {
        if (raw == null) return
        val target = file(context, "profile.json") ?: return
        val upstream = JSONObject(raw)
        val cached = runCatching { JSONObject(target.readText()) }.getOrDefault(JSONObject())
        val name = upstream.optString("playerName").ifBlank { cached.optString("playerName") }
        if (name.isBlank()) return
        // An all-zero hash means no avatar, so the cached one is kept
        val avatar = upstream.optString("avatarHash")
            .takeIf { it.matches(Regex("[a-fA-F0-9]{40}")) && it.any { char -> char != '0' } }
            ?: cached.optString("avatarHash")
        val content = JSONObject().put("playerName", name).put("avatarHash", avatar).toString()
        // Skipping identical content avoids bumping both revision counters for no change.
        if (target.isFile && target.readText() == content) return
        target.parentFile?.mkdirs()
        save(target, content)
        // Posted to the main looper because refreshProfile calls this from the worker thread.
        Handler(Looper.getMainLooper()).post { revision.intValue++ }
    }

    /**
     * Readers see either the old file or the whole new one; a failed rename throws
     * IllegalStateException, and after a successful rename the delete finds nothing.
     */
    private fun save(target: File, value: String) {
        val temp = File(target.parentFile, "${target.name}.tmp")
        try {
            temp.writeText(value)
            check(temp.renameTo(target)) { "Could not save Steam information" }
            Handler(Looper.getMainLooper()).post { contentRevision.intValue++ }
        } finally {
            temp.delete()
        }
    }

    /**
     * Without a key, reports whether any request is pending; the revision read makes the answer
     * observable.
     */
    fun busy(key: String? = null) =
        revision.intValue.let { if (key == null) pending.isNotEmpty() else key in pending }

    fun refreshProfile(context: Context, force: Boolean = false) {
        // Unless forced, an existing games list plus a non-blank cached name counts as fresh
        // enough.
        if (!force && file(context, "owned.json")?.isFile == true && profile(context).optString("playerName").isNotBlank()) return
        request(context, "profile") { current, directory ->
            val credentials = SteamCredentials.load(context) ?: throw IllegalStateException("Sign in first")
            val steamId = credentials.getLong("id")
            // Captures the persona the session already holds, asks for a fresh one, and after the
            // owned-games call returns captures whatever the session then holds.
            capturePersona(context, current.selfPersona)
            current.requestUserPersona()
            val games = checkNotNull(current.getOwnedGames(steamId)) { "Steam playtime request timed out" }
            // Parsed only to validate; a malformed reply throws before it can replace the cached
            // list.
            JSONArray(games)
            save(File(directory, "owned.json"), games)
            capturePersona(context, current.selfPersona)
        }
    }

    fun refreshAchievements(context: Context, id: Int, force: Boolean = false) {
        // Unless forced, any cached reply for the game is kept.
        if (!force && file(context, "achievements-$id.json")?.isFile == true) return
        request(context, "achievements-$id") { current, directory ->
            val json = checkNotNull(current.getUserStatsJson(id)) { "Steam achievements request timed out" }
            val data = JSONObject(json)
            // An eresult other than 1 or a missing schema becomes the error message through
            // request's catch.
            if (data.optInt("eresult") != 1 || data.optJSONObject("schema") == null) {
                throw IllegalStateException("Steam achievements are unavailable for this game")
            }
            // The result is discarded; parsing here makes a reply the parser cannot handle fail
            // before it is saved.
            parseAchievements(data, id)
            save(File(directory, "achievements-$id.json"), json)
        }
    }

    // Runs one request at a time, only while signed in and no game is running
    @Synchronized
    private fun request(
        context: Context,
        key: String,
        action: (LudashiSteamSession, File) -> Unit,
    ) {
        // Synchronized makes the empty check and the add atomic, so two callers cannot both start.
        if (!SteamSession.signedIn || SteamSession.gameActive || !pending.isEmpty() || !pending.add(key)) return
        // Without an account directory the key is released again, since no job will run to remove
        // it.
        val directory = root(context) ?: run {
            pending.remove(key)
            return
        }
        val current = SteamSession.session
        revision.intValue++
        error = ""
        SteamSession.work {
            try {
                // State can change between scheduling and running, so the sign-in, game and
                // session checks are repeated on the worker; the identity check keeps the action
                // on the session captured at scheduling.
                check(!SteamSession.gameActive && SteamSession.signedIn && SteamSession.session === current && current != null) {
                    "Connect Steam to load game information"
                }
                directory.mkdirs()
                action(current, directory)
            } catch (failure: Exception) {
                error = failure.message.orEmpty()
            } finally {
                // Runs on success and failure alike, so a failed job never leaves busy stuck at
                // true.
                pending.remove(key)
                Handler(Looper.getMainLooper()).post { revision.intValue++ }
            }
        }
    }

    // Searches nested objects, at most five levels deep, for the first "stats" object
    private fun findStats(value: JSONObject, depth: Int = 0): JSONObject? {
        value.optJSONObject("stats")?.let { return it }
        if (depth >= 5) return null
        value.keys().forEach { key ->
            value.optJSONObject(key)?.let { child -> findStats(child, depth + 1)?.let { return it } }
        }
        return null
    }

    /**
     * Prefers the english entry, otherwise the first non-blank value in key order; any other type
     * gives an empty string.
     */
    private fun localized(value: Any?): String = when (value) {
        is JSONObject -> value.optString("english").ifBlank {
            value.keys().asSequence().map(value::optString).firstOrNull(String::isNotBlank).orEmpty()
        }

        is String -> value
        else -> ""
    }

    /**
     * Each schema stat holds up to 32 bit definitions, and an achievement is unlocked when that
     * bit is set in the user's value for the stat.
     */
    fun parseAchievements(json: JSONObject, id: Int): List<Achievement> {
        val schema = json.optJSONObject("schema") ?: return emptyList()
        val stats = findStats(schema) ?: return emptyList()
        val values = json.optJSONArray("stats") ?: JSONArray()
        val current = (0 until values.length()).map(values::getJSONObject).associate {
            it.optInt("id") to it.optLong("value")
        }
        val blocks = json.optJSONArray("achievementBlocks") ?: JSONArray()
        val times = (0 until blocks.length()).map(blocks::getJSONObject).associate {
            it.optInt("achievementId") to it.optJSONArray("unlockTimes")
        }
        // Results list unlocked achievements first, then sort by title.
        return stats.keys().asSequence().flatMap { statId ->
            val statNumber = statId.toIntOrNull() ?: return@flatMap emptySequence()
            val bits = stats.optJSONObject(statId)?.optJSONObject("bits") ?: return@flatMap emptySequence()
            bits.keys().asSequence().mapNotNull { bit ->
                val bitNumber = bit.toIntOrNull()?.takeIf { it in 0..31 } ?: return@mapNotNull null
                val definition = bits.optJSONObject(bit) ?: return@mapNotNull null
                val display = definition.optJSONObject("display") ?: JSONObject()
                // Infix and binds tighter than !=; a stat value of 5 with bit 2 gives 5 and 4 = 4,
                // so it is unlocked.
                val isUnlocked = (current[statNumber] ?: 0L) and (1L shl bitNumber) != 0L
                val isHidden = display.optString("hidden") == "1"
                // Without a name the key is built from stat and bit, for example 3-2.
                val key = definition.optString("name", "$statId-$bit")
                // The ifBlank applies only to the locked branch, so a locked entry falls back to
                // the colour icon when it has no grey one.
                val imageId = if (isUnlocked) display.optString("icon") else display.optString("icon_gray")
                    .ifBlank { display.optString("icon") }
                val title = if (isHidden && !isUnlocked) "Hidden achievement" else
                    localized(display.opt("name")).ifBlank { key }
                val description = if (isHidden && !isUnlocked) "Unlock to reveal" else localized(display.opt("desc"))
                // Unlock times are indexed by bit number within the block whose achievementId
                // equals the stat number; a missing block gives 0 and a short array gives
                // optLong's 0.
                val unlockedAt = if (isUnlocked) times[statNumber]?.optLong(bitNumber) ?: 0L else 0L
                // The icon URL joins the app id and the image id, and is empty when there is no
                // image id.
                Achievement(
                    key,
                    title,
                    description,
                    isUnlocked,
                    unlockedAt,
                    imageId.takeIf(String::isNotBlank)
                        ?.let { "https://cdn.akamai.steamstatic.com/steamcommunity/public/images/apps/$id/$it" }
                        ?: "",
                    isHidden,
                )
            }
        }.sortedWith(compareByDescending<Achievement> { it.unlocked }.thenBy { it.title }).toList()
    }

    /**
     * unlockedAt is 0 when locked or unknown, and the parser here never sets global.
     */
    data class Achievement(
        val key: String,
        val title: String,
        val description: String,
        val unlocked: Boolean,
        val unlockedAt: Long,
        val icon: String,
        val hidden: Boolean = false,
        /** The share of players who unlocked it, when Steam's reply carries one. */
        val global: String? = null,
    )
}
