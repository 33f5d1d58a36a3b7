/*
 * Keeps all GOG store state in one StateFlow of GogState, which every method changes by copy
 * through update. A single-thread worker runs startup loading, library refresh, sign-in and
 * sign-out one after another. Installed games are per-game JSON records on disk and are merged
 * with the cached or fetched library into LibraryItem rows. Uninstall and launch check that the
 * paths a record names lie inside that record's container. Artwork downloads run on a separate
 * two-thread pool and are coalesced into one revision bump.
 */
package com.caltania.cmod.gog

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import com.bumptech.glide.Glide
import com.caltania.cmod.R
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.stores.StoreDetailActivity
import com.caltania.cmod.stores.StoreSessions
import com.caltania.cmod.ui.library.LibraryItem
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** GOG.com library and container-backed installations. */
object GogLibrary {
    /**
     * Bumping revision signals observers that shared files or preferences changed even when no
     * other field did.
     */
    internal val mutable = MutableStateFlow(GogState())
    internal val state: StateFlow<GogState> = mutable.asStateFlow()

    /**
     * Set once per process under the lock in open, so the startup scan and cache load happen at
     * most once.
     */
    @Volatile private var initialized = false
    @Volatile internal var cancelRequested = false
    @Volatile internal var cancelled = false

    /**
     * Rendered lazily by items as a 64x64 bitmap from the drawable, then reused for every row.
     */
    private var icon: Bitmap? = null
    private val artworkChanged = Handler(Looper.getMainLooper())
    /**
     * Posted to the main looper 150 ms after the latest download, removing any pending copy first,
     * so a burst of artwork saves yields one revision bump.
     */
    private val artworkUpdate = Runnable { mutable.update { it.copy(revision = it.revision + 1) } }

    /**
     * Serializes open, refresh, signIn and signOut so their read-modify-write sequences on state
     * and files never interleave.
     */
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor()

    internal fun records(context: Context) = File(context.filesDir, "gog-installed").apply { mkdirs() }

    internal fun atomic(file: File, text: String) {
        file.parentFile?.mkdirs()
        // Sits beside the target so renameTo stays inside one directory; a failed rename surfaces
        // as IllegalStateException.
        val pending = File(file.parentFile, "${file.name}.pending")
        // Write a side file first so a failed write leaves the previous copy in place.
        pending.writeText(text)
        check(pending.renameTo(file)) { "Cannot save GOG library" }
    }

    /**
     * The cache is keyed by account: user_id "123" gives gog-library/123.json, while a missing,
     * zero or non-numeric id gives null, which skips the cache read and makes refreshNow fail.
     */
    internal fun cache(context: Context) = GogAccount.load(context)?.optString("user_id")?.takeIf { it.toLongOrNull()?.let { id -> id > 0 } == true }?.let { File(context.filesDir, "gog-library/$it.json") }

    internal fun updateInstalled(context: Context) {
        // Key is the record's file name, so 42.json maps to "42"; unreadable records and those
        // whose path is no longer a directory are dropped.
        val installed = records(context).listFiles().orEmpty().filter { it.extension == "json" }
            .mapNotNull { record -> runCatching { JSONObject(record.readText()) }.getOrNull()?.let { record.nameWithoutExtension to it } }
            .filter { runCatching { File(it.second.getString("path")).isDirectory }.getOrDefault(false) }
            .toMap()
        mutable.update { it.copy(installed = installed, revision = it.revision + 1) }
    }

    /** Loads cached account, library and transfer data; refreshes from GOG when the cached library is older than six hours. */
    fun open(context: Context) {
        // The unlocked check is a fast path; the synchronized re-check lets only one concurrent
        // caller proceed.
        if (!GogSettings.enabled(context) || initialized || StoreSessions.paused) return
        synchronized(this) { if (initialized) return; initialized = true }
        val app = context.applicationContext
        worker.execute {
            ContainerManager(app).containers.forEach { container ->
                File(container.rootDir, ".wine/drive_c/GOG Games").listFiles().orEmpty().filter {
                    // Only leftovers older than this process start are discarded, so a download
                    // already begun in this process is left alone.
                    it.isDirectory && it.name.matches(Regex("""\.ludashi-\d+-installing-[0-9a-f-]{36}""")) && it.lastModified() < StoreSessions.processStarted
                }.forEach(StoreSessions::discard) }
            updateInstalled(app)
            mutable.update { it.copy(transfers = GogTransfers.load(app)) }
            mutable.update { it.copy(signedIn = GogAccount.load(app) != null) }
            val file = cache(app)
            // A corrupt or unreadable cache leaves games unchanged instead of failing startup.
            try { if (file?.isFile == true) { val array = JSONArray(file.readText()); mutable.update { it.copy(games = List(array.length()) { index -> GogGame.parse(array.getJSONObject(index)) }) } } } catch (_: Throwable) {}
            // Refreshes when the cache is missing (lastModified 0) or older than 21,600,000 ms,
            // i.e. six hours.
            if (mutable.value.signedIn && (file?.lastModified() ?: 0L).let { it < System.currentTimeMillis() - 6 * 60 * 60 * 1000 }) refreshNow(app)
        }
    }

    /**
     * Queued on the worker, so it waits behind any open or sign-in still running.
     */
    fun refresh(context: Context) { val app = context.applicationContext; worker.execute { refreshNow(app) } }

    /**
     * Blocks on network calls on the calling thread; callers here invoke it from the worker.
     */
    internal fun refreshNow(context: Context) {
        if (!GogSettings.enabled(context)) return
        mutable.update { it.copy(loading = true, error = "") }
        try {
            val games = GogApi.library(context) { count -> mutable.update { it.copy(stage = "$count games") } }
            val file = checkNotNull(cache(context)) { "GOG did not identify the account. Sign in again." }
            // The cache file is written before games is published, so a failed write reports an
            // error and keeps the previous list.
            val array = JSONArray(); games.forEach { array.put(it.json()) }; atomic(file, array.toString())
            mutable.update { it.copy(games = games, signedIn = true) }
        } catch (error: Exception) { mutable.update { it.copy(error = error.message ?: "Could not load GOG library") } }
        finally { mutable.update { it.copy(loading = false, stage = if (it.busy) it.stage else "") } }
    }

    internal fun signIn(context: Context, code: String) {
        worker.execute {
            mutable.update { it.copy(loading = true, error = "") }
            try {
                check(GogSettings.enabled(context)) { "GOG integration is disabled" }
                // A token without a positive numeric user_id is rejected, since cache could not
                // name a file for it.
                val token = GogApi.token(code, false); require(token.optString("user_id").toLongOrNull()?.let { it > 0 } == true) { "GOG did not identify the account" }
                // Games are cleared first so another account's list never shows while the new one
                // loads; refreshNow then clears loading.
                GogAccount.save(context, token); mutable.update { it.copy(games = emptyList(), signedIn = true) }; refreshNow(context)
            } catch (error: Exception) { mutable.update { it.copy(loading = false, error = error.message ?: "GOG sign-in failed") } }
        }
    }

    fun signOut(context: Context) {
        // Ignored while a load runs, which could otherwise re-mark the account as signed in after
        // clearing it.
        if (mutable.value.loading) return
        worker.execute {
            GogAccount.clear(context); mutable.update { it.copy(games = emptyList(), signedIn = false, error = "") }
            // Expire every GOG cookie so the next sign-in starts from a fresh web session.
            val cookies = CookieManager.getInstance(); listOf("gog.com", "www.gog.com", "auth.gog.com", "embed.gog.com").forEach { domain ->
                val url = "https://$domain"; val header = cookies.getCookie(url) ?: return@forEach
                // A header such as "a=1; b=2" yields names a and b; each is expired both with
                // Domain=.gog.com and host-only, since either form may have set it.
                for (name in header.split(';')) { val cookieName = name.substringBefore('=').trim(); cookies.setCookie(url, "$cookieName=; Domain=.gog.com; Path=/; Max-Age=0"); cookies.setCookie(url, "$cookieName=; Path=/; Max-Age=0") }
            }
            cookies.flush()
        }
    }

    fun id(path: String): String? = path.removePrefix("gog://").takeIf { path.startsWith("gog://") && it.toLongOrNull()?.let { value -> value > 0 } == true }
    fun openGame(context: Context, path: String) { id(path)?.let { StoreDetailActivity.open(context, "gog", it) } }

    /** The product's Windows installers, for the install options. */
    internal fun installers(context: Context, id: String): Result<List<JSONObject>> = runCatching { GogApi.installers(GogApi.product(id, true)) }

    internal fun added(context: Context, id: String) = context.getSharedPreferences("gog-settings", Context.MODE_PRIVATE).getBoolean("library-added-$id", false)
    /**
     * A non-positive or non-numeric id throws IllegalArgumentException before anything is stored.
     */
    internal fun setAdded(context: Context, id: String, value: Boolean) { require(id.toLongOrNull()?.let { it > 0 } == true); context.getSharedPreferences("gog-settings", Context.MODE_PRIVATE).edit().putBoolean("library-added-$id", value).apply(); mutable.update { it.copy(revision = it.revision + 1) } }

    /**
     * distinctBy keeps the first occurrence, so the account's library entry wins over a game
     * parsed from an installed record.
     */
    internal fun libraryGames(context: Context, snapshot: GogState, mainLibraryOnly: Boolean = false): List<GogGame> = (snapshot.games + snapshot.installed.values.mapNotNull { runCatching { GogGame.parse(it) }.getOrNull() }).distinctBy { it.id }.filter { !mainLibraryOnly || it.id in snapshot.installed || added(context, it.id) }

    internal fun items(context: Context, snapshot: GogState, mainLibraryOnly: Boolean = false): List<LibraryItem> {
        if (!GogSettings.enabled(context)) return emptyList()
        if (icon == null) { val drawable = context.getDrawable(R.drawable.ic_gog); icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also { bitmap -> drawable?.setBounds(0, 0, 64, 64); drawable?.draw(Canvas(bitmap)) } }
        val preferences = context.getSharedPreferences("gog-settings", Context.MODE_PRIVATE)
        // The directory is listed once so each row tests set membership instead of touching the
        // file system.
        val cached = File(context.cacheDir, "gog-art").list()?.toSet().orEmpty()
        return libraryGames(context, snapshot, mainLibraryOnly).map { game ->
            val installed = snapshot.installed[game.id]; val art = File(context.cacheDir, "gog-art/${game.id}.jpg").takeIf { "${game.id}.jpg" in cached }
            LibraryItem("gog-${game.id}", "gog://${game.id}", game.title, "GOG · ${if (installed != null) "Installed" else "Not installed"}", art?.path, art?.path, null, icon, preferences.getBoolean("favorite-${game.id}", false), preferences.getLong("last-run-${game.id}", 0))
        }
    }

    internal fun uninstall(context: Context, id: String, record: JSONObject) {
        val containerId = record.getInt("container")
        // Blocks uninstall while the container is in use; the finally below releases the gate
        // whether or not removal succeeds.
        check(ContainerSessionGate.edit(containerId)) { "Exit the container before uninstalling" }
        try {
            val container = checkNotNull(ContainerManager(context).getContainerById(containerId)) { "Container was removed" }
            // The record must point at this game's own folder inside the container.
            val root = File(record.getString("path")).canonicalFile; require(root == File(container.rootDir, ".wine/drive_c/GOG Games/Ludashi-$id").canonicalFile); check(root.deleteRecursively()) { "Could not remove game files" }
            // The shortcut must sit directly in the container's desktop folder; its delete result
            // is not checked, unlike the record's.
            File(record.getString("shortcut")).canonicalFile.also { require(it.parentFile == container.desktopDir.canonicalFile) }.delete()
            File(container.getIconsDir(64), "gog-$id.png").delete(); check(File(records(context), "$id.json").delete()); updateInstalled(context)
        } finally { ContainerSessionGate.edited(containerId) }
    }

    @Throws(IOException::class, JSONException::class)
    internal fun shortcut(context: Context, id: String): Shortcut {
        // The in-memory record is preferred; the disk record covers a game whose record was not
        // yet loaded into state.
        val record = mutable.value.installed[id] ?: runCatching { JSONObject(File(records(context), "$id.json").readText()) }.getOrNull() ?: error("Install this GOG game first")
        val container = checkNotNull(ContainerManager(context).getContainerById(record.getInt("container"))) { "The game's container was removed" }
        val file = File(record.getString("shortcut")); require(file.canonicalFile.parentFile == container.desktopDir.canonicalFile && file.isFile) { "GOG shortcut is missing" }
        return Shortcut(container, file)
    }

    @Throws(IOException::class, JSONException::class)
    internal fun play(context: Context, id: String) {
        val shortcut = shortcut(context, id)
        context.getSharedPreferences("gog-settings", Context.MODE_PRIVATE).edit().putLong("last-run-$id", System.currentTimeMillis()).apply()
        // Refreshes rows so the new last-run time is picked up.
        mutable.update { it.copy(revision = it.revision + 1) }
        context.startActivity(Intent(context, XServerDisplayActivity::class.java).putExtra("container_id", shortcut.container.id).putExtra("shortcut_path", shortcut.file.path).putExtra("shortcut_name", shortcut.name))
    }

    internal fun art(context: Context, game: GogGame) {
        if (!GogSettings.enabled(context)) return
        val file = File(context.cacheDir, "gog-art/${game.id}.jpg")
        if (file.isFile) return
        // Settings are checked again because integration may be disabled while the first download
        // was running.
        if (artSave(context, file, game, GogGame.imageUrl(game.image)) || !GogSettings.enabled(context)) return
        // Fallback images are tried in order background, logo2x, icon, and any stops at the first
        // one saved.
        try { val images = GogApi.product(game.id).optJSONObject("images") ?: return; listOf("background", "logo2x", "icon").any { artSave(context, file, game, GogGame.imageUrl(images.optString(it))) } } catch (_: Throwable) { }
    }

    private fun artSave(context: Context, file: File, game: GogGame, source: String): Boolean {
        if (source.isBlank()) return false; val request = Glide.with(context).downloadOnly().load(source).submit()
        try {
            // Waits at most 20 seconds; a timeout or failure returns false so the next source is
            // tried.
            val downloaded = request.get(20, TimeUnit.SECONDS); file.parentFile?.mkdirs()
            val pending = File(file.parentFile, "${file.name}.pending"); downloaded.copyTo(pending, overwrite = true); check(pending.renameTo(file))
            // Installed games also get their container icon refreshed from the new artwork.
            mutable.value.installed[game.id]?.let { GogDownloadService.ensureIcon(context, game.id, it) }
            artworkChanged.removeCallbacks(artworkUpdate); artworkChanged.postDelayed(artworkUpdate, 150)
            return true
        } catch (_: Exception) { return false } finally { Glide.with(context).clear(request) }
    }
    private val artwork = Executors.newFixedThreadPool(2)
    /**
     * Holds ids with a fetch in flight so repeated requestArt calls start one task; the id is
     * removed afterwards, and art returns early once the file exists.
     */
    private val requested = ConcurrentHashMap.newKeySet<String>()

    fun requestArt(context: Context, path: String) {
        val id = id(path) ?: return; val game = mutable.value.games.firstOrNull { it.id == id } ?: mutable.value.installed[id]?.let { runCatching { GogGame.parse(it) }.getOrNull() } ?: return
        if (!requested.add(id)) return
        artwork.execute { try { art(context.applicationContext, game) } finally { requested.remove(id) } }
    }
}
