/*
 * Builds the Steam rows of the library list by merging owned-app JSON with per-app detail files
 * under filesDir/steam-library, and downloads cover and banner art into cacheDir/steam-art on a
 * two-thread pool. A finished download bumps an observable revision counter on the main thread, so
 * readers of artworkVersion can call items again and pick up the new file. The added flags live in
 * the steam-settings preferences, which items also reads. open picks a detail fragment or a sheet
 * depending on whether the app's detail file exists.
 */
package com.caltania.cmod.steam

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import com.bumptech.glide.Glide
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.ui.library.LibraryItem
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Steam library identity, artwork cache, and navigation into Steam-owned surfaces. */
object SteamLibrary {
    /**
     * Compose int state, so reading artworkVersion in a composition subscribes to artwork
     * arrivals; only invalidateArtwork changes it.
     */
    private val artworkRevision = mutableIntStateOf(0)

    val artworkVersion: Int
        get() = artworkRevision.intValue

    @JvmStatic
    fun shortcutAppId(shortcut: Shortcut): Int? =
        shortcut.getExtra("steamAppId").toIntOrNull()

    fun appId(path: String): Int? =
        if (path.startsWith("steam://")) path.removePrefix("steam://").toIntOrNull() else null

    fun added(context: Context, id: Int): Boolean =
        context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
            .getBoolean("library-added-$id", false)

    fun setAdded(context: Context, id: Int, value: Boolean) {
        // Zero and negative ids are rejected, matching items, which drops owned apps without a
        // positive id.
        require(id > 0)
        context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
            .edit().putBoolean("library-added-$id", value).apply()
        SteamGames.changed()
    }

    fun items(
        context: Context,
        json: String,
        filterType: String = "game",
        mainLibraryOnly: Boolean = false,
    ): List<LibraryItem> {
        // A malformed snapshot yields an empty owned list instead of throwing.
        val owned = runCatching {
            val array = JSONObject(json).optJSONArray("owned_apps")
            buildList {
                for (i in 0 until (array?.length() ?: 0)) {
                    array?.optJSONObject(i)?.takeIf { it.optInt("id") > 0 }?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
        // Each N.json file marks app N as installed; its common block supplies type and name,
        // which default to game and Steam game when blank or unreadable.
        val details = File(context.filesDir, "steam-library")
            .listFiles()
            .orEmpty()
            .filter { it.isFile && it.extension == "json" && it.nameWithoutExtension.toIntOrNull() != null }
            .associate { file ->
                val id = file.nameWithoutExtension.toInt()
                val common = runCatching { JSONObject(file.readText()).optJSONObject("common") }.getOrNull()
                id to JSONObject()
                    .put("id", id)
                    .put("type", common?.optString("type")?.takeIf(String::isNotBlank) ?: "game")
                    .put("name", common?.optString("name")?.takeIf(String::isNotBlank) ?: "Steam game")
            }
        val artifacts = File(context.cacheDir, "steam-art").list()?.toSet().orEmpty()
        val prefs = context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
        // Owned entries come first, so for an id found in both, distinctBy keeps the owned JSON
        // and the detail only fills blank fields below.
        return (owned + details.values)
            .distinctBy { it.optInt("id") }
            .mapNotNull { app ->
                val id = app.optInt("id")
                val detail = details[id]
                // With mainLibraryOnly, an owned app without a detail file is kept only if
                // setAdded marked it.
                if (mainLibraryOnly && detail == null && !prefs.getBoolean("library-added-$id", false)) return@mapNotNull null
                // Type falls back from owned to detail to game-if-installed, so an owned app with
                // no type and no detail file gets an empty type and never matches filterType.
                val type = app.optString("type").trim()
                    .ifBlank { detail?.optString("type").orEmpty() }
                    .ifBlank { if (detail != null) "game" else "" }
                if (!type.equals(filterType, ignoreCase = true)) return@mapNotNull null
                val name = app.optString("name").ifBlank { detail?.optString("name").orEmpty() }
                    .ifBlank { "App $id" }
                // Artwork paths are filled only when the file was in the listing taken above, so
                // missing art stays null until requestArtwork fetches it.
                LibraryItem(
                    "steam-$id",
                    "steam://$id",
                    name,
                    if (detail != null) "Steam · Installed" else "Steam · Not installed",
                    artwork(context, id, "cover").takeIf { "$id-cover.jpg" in artifacts }?.path,
                    artwork(context, id, "banner").takeIf { "$id-banner.jpg" in artifacts }?.path,
                    null,
                    null,
                    prefs.getBoolean("favorite-$id", false),
                    0L,
                )
            }
    }

    private fun artwork(context: Context, id: Int, kind: String): File =
        File(context.cacheDir, "steam-art/$id-$kind.jpg")

    private val main by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Posted 500 ms after removing any pending copy, so several downloads finishing close together
     * bump the revision once.
     */
    private val invalidateArtwork = Runnable { artworkRevision.intValue++ }
    private val images = Executors.newFixedThreadPool(2)
    /**
     * Holds id-type keys already fetched or in flight in this process, and is cleared on failure
     * so a later call can retry.
     */
    private val requested = ConcurrentHashMap.newKeySet<String>()

    fun requestArtwork(context: Context, path: String, kind: String) {
        val id = appId(path) ?: return
        // Any kind containing banner, in any case, maps to banner; everything else, including an
        // empty kind, maps to cover.
        val type = if (kind.contains("banner", ignoreCase = true)) "banner" else "cover"
        val target = artwork(context, id, type)
        // Skips when the file exists or the same key is already requested; add returning false
        // means another call claimed it.
        if (target.isFile || !requested.add("$id-$type")) return
        // The background task keeps the application context, not the caller's, which may be an
        // activity.
        val appContext = context.applicationContext
        images.execute {
            try {
                val name = if (type == "cover") "library_600x900_2x.jpg" else "header.jpg"
                val urls = SteamArtwork.urls("https://shared.steamstatic.com/store_item_assets/steam/apps/$id/$name")
                // Try each URL in order until one downloads.
                for (url in urls) {
                    val future = Glide.with(appContext).downloadOnly().load(url).submit()
                    try {
                        // Blocks this pool thread up to 25 seconds per URL; a timeout or failed
                        // load throws and moves on to the next URL.
                        val file = future.get(25, TimeUnit.SECONDS)
                        target.parentFile?.mkdirs()
                        file.copyTo(target, overwrite = true)
                        main.removeCallbacks(invalidateArtwork)
                        main.postDelayed(invalidateArtwork, 500)
                        return@execute
                    } catch (e: Exception) {
                        // Try the next URL.
                    } finally {
                        // Runs for every URL, success or not; only the copy in steam-art is used
                        // afterwards.
                        Glide.with(appContext).clear(future)
                    }
                }
                // All URLs failed — leave the slot open so a later request can retry.
                requested.remove("$id-$type")
            } catch (e: Exception) {
                // Covers failures outside the per-URL loop, such as building the URL list, so the
                // key is freed here too.
                requested.remove("$id-$type")
            }
        }
    }

    /** Shows the Steam library menu. */
    @JvmStatic
    fun showMenu(context: Context) = SteamSheets.menu(context)

    fun open(context: Context, path: String) {
        val appId = appId(path)
        // The fragment needs both an installed detail file and a MainActivity host; otherwise any
        // valid id opens the game sheet, and a non-steam path does nothing.
        if (appId != null && File(context.filesDir, "steam-library/$appId.json").isFile && context is MainActivity) {
            context.supportFragmentManager.beginTransaction()
                .replace(R.id.FLFragmentContainer, SteamGameDetailFragment.newInstance(appId))
                .addToBackStack("steam-game")
                .commit()
        } else appId?.let { SteamSheets.game(context, it) }
    }
}
