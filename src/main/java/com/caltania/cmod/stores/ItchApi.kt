/*
 * Wraps the itch.io HTTP API for one store integration: authenticated JSON requests, sign-in,
 * library paging, catalog search, id resolution, upload listing and download URLs. Every API call
 * goes through get, which checks the key and runs the request via StoreNetwork. Raw rows pass
 * through games() into StoreGame values whose metadata carries itchId and downloadKey. uploads,
 * query and download read those fields later. signIn must save a key before calls that use the
 * default token, and uploads needs a positive itchId, which resolve can fill in.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.net.Uri
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

object ItchApi {
    private const val BASE = "https://api.itch.io"

    const val KEYS = "https://itch.io/user/settings/api-keys"

    /**
     * Returns an empty string when nothing is stored, and get then rejects it because its pattern
     * needs at least 40 characters.
     */
    fun key(context: Context) = StoreVault.load(context, LudashiStore.ITCH)?.optString("apiKey").orEmpty()

    internal fun get(context: Context, path: String, token: String = key(context), tag: String? = null): JSONObject {
        // The key must be 40 to 128 ASCII letters or digits, so a key padded with spaces fails
        // here; signIn trims first. The check runs before any network call.
        require(Regex("[A-Za-z0-9]{40,128}").matches(token)) { "Enter a valid itch.io API key" }
        val request = Request.Builder()
            .url(BASE + path)
            .header("Authorization", "Bearer $token")
            .tag(tag)
            .build()
        return StoreNetwork.request(context, LudashiStore.ITCH, request) { response ->
            val body = JSONObject(response.body?.string() ?: error("Empty itch.io response"))
            // A parsed body still counts as a failure if it has a non-empty "errors" array or any
            // "error" field.
            val errors = body.optJSONArray("errors")
            check((errors?.length() ?: 0) == 0 && !body.has("error")) {
                "itch.io rejected this request. Check the API key and game access."
            }
            body
        }
    }

    fun signIn(context: Context, token: String) {
        val trimmed = token.trim()
        // The trimmed token is passed explicitly because the vault does not hold it yet.
        val user = get(context, "/profile", trimmed).getJSONObject("user")
        // optLong yields 0 for a missing id, so a profile without a user id fails here and nothing
        // is saved.
        require(user.optLong("id") > 0) { "itch.io did not identify your account" }
        StoreVault.save(
            context,
            LudashiStore.ITCH,
            JSONObject()
                .put("apiKey", trimmed)
                .put("account", user.getLong("id").toString())
                .put("username", user.optString("username")),
        )
    }

    /**
     * Each row wraps a "game" object, and the row's own "id" is the download key. Rows are dropped
     * when the game object is missing, gameUrl throws or returns null, the id is not positive, or
     * the title is blank.
     */
    fun games(rows: JSONArray): List<StoreGame> {
        return (0 until rows.length()).mapNotNull { index ->
            val game = rows.optJSONObject(index)?.optJSONObject("game") ?: return@mapNotNull null
            val slug = runCatching { ItchConnector.gameUrl(game.optString("url")) }.getOrNull()
                ?: return@mapNotNull null
            if (game.optLong("id") <= 0 || game.optString("title").isBlank()) return@mapNotNull null
            StoreGame(
                store = LudashiStore.ITCH,
                id = slug,
                title = game.getString("title"),
                image = game.optString("coverUrl").ifBlank {
                    game.optString("cover_url").ifBlank {
                        game.optString("stillCoverUrl").ifBlank { game.optString("still_cover_url") }
                    }
                },
                metadata = JSONObject()
                    .put("itchId", game.getLong("id").toString())
                    .put("downloadKey", rows.optJSONObject(index)?.optString("id").orEmpty())
                    .put("owned", rows.optJSONObject(index)?.optString("id").orEmpty().isNotBlank())
                    .put("free", game.optLong("minPrice", game.optLong("min_price", 0)) == 0L)
                    .put("platforms", game.optJSONObject("platforms"))
                    .put("traits", game.optJSONArray("traits"))
                    .put("tags", game.optJSONArray("tags"))
                    .put("minPrice", game.optLong("minPrice", game.optLong("min_price", 0)))
                    .put("sale", game.optJSONObject("sale"))
                    .put("information", JSONObject()
                        .put(
                            "description",
                            game.optString("shortText").ifBlank { game.optString("short_text") },
                        )
                        .put(
                            "developer",
                            game.optJSONObject("user")
                                ?.let { it.optString("displayName").ifBlank { it.optString("display_name") }
                                    .ifBlank { it.optString("username") } }
                                .orEmpty(),
                        )),
            )
        }
    }

    fun library(context: Context): List<StoreGame> {
        // A linked map keeps first-seen order, and a later row with the same id replaces the value
        // without moving it.
        val games = linkedMapOf<String, StoreGame>()
        val seenPages = mutableSetOf<String>()
        var owned = 0L
        // Paging stops on an empty page or when the raw row count reaches "total". Without "total"
        // (read as -1), only an empty page ends it. Example: total 700 gives 500 rows, then 200
        // rows, then a return.
        repeat(10_000) { index ->
            val response = get(context, "/profile/owned-keys?page=${index + 1}&per_page=500")
            val rows = ownedRows(response)
            if (rows.length() == 0) return games.values.toList()
            // Receiving an identical page twice fails, rather than looping if the server ignores
            // the page parameter.
            check(seenPages.add(rows.toString())) { "itch.io repeated a library page" }
            // This counts raw rows, including ones games() drops, so it can be compared with the
            // server total.
            owned += rows.length()
            games(rows).forEach { games[it.id] = it }
            val total = response.optLong("total", -1)
            if (total >= 0 && owned >= total) return games.values.toList()
        }
        error("itch.io library pagination did not finish")
    }

    /**
     * Accepts the keys either at the top level or under "data", and checks both levels for error
     * markers.
     */
    fun ownedRows(body: JSONObject): JSONArray {
        val data = body.optJSONObject("data") ?: body
        listOf(body, data).forEach {
            check(!it.has("error") && (it.optJSONArray("errors")?.length() ?: 0) == 0) {
                "itch.io rejected the library request. Check your API key."
            }
        }
        listOf("owned_keys", "ownedKeys").firstNotNullOfOrNull(data::optJSONArray)?.let { return it }
        // Owned keys may also arrive as an object keyed by numeric download key ids.
        listOf("owned_keys", "ownedKeys").firstNotNullOfOrNull { name ->
            if (!data.has(name) || data.isNull(name)) return@firstNotNullOfOrNull null
            val keys = data.optJSONObject(name)
                ?: error("itch.io returned invalid download keys. Please retry.")
            // This return leaves ownedRows itself, giving an empty page that library treats as the
            // end.
            if (keys.length() == 0) return JSONArray()
            val ids = keys.keys().asSequence().toList()
            check(ids.all { it.toLongOrNull() != null && keys.optJSONObject(it)?.optJSONObject("game") != null }) {
                "itch.io returned invalid download keys. Please retry."
            }
            JSONArray().also { arrays -> ids.sortedBy(String::toLong).forEach { arrays.put(keys.getJSONObject(it)) } }
        }?.let { return it }
        // With neither field present the result is empty, which also ends library paging.
        return JSONArray()
    }

    fun search(context: Context, query: String, page: Int = 1, tag: String? = null): List<StoreGame> {
        val games = get(
            context,
            "/search/games?query=${Uri.encode(query)}&page=$page",
            tag = tag,
        ).optJSONArray("games") ?: JSONArray()
        // Each hit is wrapped as {"game": ...} so the games() mapper can be reused. These rows
        // have no download-key id, so owned is false and downloadKey is empty.
        val rows = JSONArray().also { rows ->
            repeat(games.length()) { rows.put(JSONObject().put("game", games.getJSONObject(it))) }
        }
        return games(rows).map { game ->
            game.copy(metadata = game.metadata.put("catalog", true))
        }
    }

    /**
     * A positive itchId returns the game unchanged. Otherwise the first two search pages for the
     * title are scanned for the same id, and the store page HTML is the last fallback. Metadata is
     * copied through toString so the caller's object is not mutated.
     */
    fun resolve(context: Context, game: StoreGame): StoreGame {
        val id = game.metadata.optString("itchId").toLongOrNull()
        if (id != null && id > 0) return game
        for (page in 1..2) {
            val matches = search(context, game.title, page)
            val match = matches.firstOrNull { it.id == game.id }
            if (match != null) {
                return match.copy(metadata = JSONObject(game.metadata.toString())
                    .put("itchId", match.metadata.getString("itchId")))
            }
            // An empty result page means further pages are unlikely to help, so searching moves on
            // to the HTML fallback.
            if (matches.isEmpty()) break
        }
        val html = StoreNetwork.request(
            context,
            LudashiStore.ITCH,
            Request.Builder()
                .url(ItchConnector.gameUrl(game.id))
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
                        "Chrome/128.0.0.0 Mobile Safari/537.36",
                )
                .build(),
        ) { it.body?.string().orEmpty() }
        val pageId = pageId(html)
            ?: error("itch.io did not identify this game. Open its store page or try again.")
        return game.copy(metadata = JSONObject(game.metadata.toString()).put("itchId", pageId))
    }

    /**
     * Reads the itch:path meta tag, for example "games/12345" gives "12345". A missing tag or any
     * other format gives null.
     */
    fun pageId(html: String) = Jsoup.parse(html)
        .selectFirst("meta[name=itch:path]")
        ?.attr("content")
        ?.let { Regex("^games/(\\d+)$").matchEntire(it)?.groupValues?.get(1) }

    /**
     * Adds download_key_id only for a positive numeric key, so catalog games from search get an
     * empty query.
     */
    private fun query(game: StoreGame) =
        game.metadata.optString("downloadKey").takeIf { it.toLongOrNull()?.let { key -> key > 0 } == true }
            ?.let { "?download_key_id=$it" }
            .orEmpty()

    fun uploads(context: Context, game: StoreGame): List<StoreUpload> {
        val itchId = game.metadata.optString("itchId")
        require(itchId.toLongOrNull()?.let { it > 0 } == true) {
            "Refresh your itch.io library to load this game"
        }
        val response = get(
            context,
            "/games/$itchId/uploads${query(game)}",
        )
        return uploads(response.optJSONArray("uploads") ?: JSONArray())
    }

    /**
     * Uploads stored externally are skipped. So are uploads flagged for Linux, macOS or Android
     * but not Windows; uploads with no platform flags are kept. Example: {linux:true} is dropped
     * and {} is kept. The extension match ignores case, and a missing size falls back to
     * size_bytes, then 0.
     */
    fun uploads(rows: JSONArray): List<StoreUpload> =
        (0 until rows.length()).mapNotNull { index ->
            val row = rows.getJSONObject(index)
            if (row.optString("storage") == "external") return@mapNotNull null
            val platforms = row.optJSONObject("platforms")
            val traits = row.optJSONArray("traits")?.let { array ->
                (0 until array.length()).map(array::optString)
            }.orEmpty()
            val windows = platforms?.optBoolean("windows") == true || "p_windows" in traits
            val otherDesktop = listOf("linux", "osx", "android").any {
                platforms?.optBoolean(it) == true || "p_$it" in traits
            }
            if (!windows && otherDesktop) return@mapNotNull null
            val fileName = row.optString("filename")
            if (listOf(".zip", ".7z", ".rar", ".exe", ".tar.gz", ".tar.xz")
                    .none { fileName.endsWith(it, true) }) return@mapNotNull null
            val id = row.optString("id").takeIf { it.toLongOrNull()?.let { value -> value > 0 } == true }
                ?: return@mapNotNull null
            StoreUpload(id, fileName, row.optLong("size", row.optLong("size_bytes")), row)
        }

    /**
     * Uses the same download-key query as uploads, so an owned game's key goes with the file
     * request.
     */
    fun download(game: StoreGame, upload: StoreUpload) =
        "$BASE/uploads/${upload.id}/download${query(game)}"
}
