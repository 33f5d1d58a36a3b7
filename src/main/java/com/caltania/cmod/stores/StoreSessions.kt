/*
 * Coordinates background work for each store, keeping a state flow snapshot, a cancellation flag,
 * a generation counter and one tracked job per store. `open` loads installed records, transfers,
 * sign-in status and the cached game list, then refreshes from the network when the cache is
 * stale, while `run` wraps user-started operations with busy and error bookkeeping. `pauseForGame`
 * cancels every store and destroys tracked processes while a game runs, and `resumeForLibrary`
 * re-enables stores only once no container sessions remain, then resumes deleting discarded
 * folders. `items` turns snapshots into library rows, and `requestArt` downloads covers, at most
 * two at a time.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.webkit.CookieManager
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.gog.GogApi
import com.caltania.cmod.gog.GogLibrary
import com.caltania.cmod.ui.library.LibraryItem
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject

object StoreSessions {
    /**
     * Written only by `pauseForGame` and `resumeForLibrary`, and read from IO threads, so it is
     * volatile.
     */
    @Volatile
    var paused = false
        private set

    /**
     * In `open`, transfer folders last modified before this time are treated as leftovers and
     * discarded.
     */
    internal val processStarted = System.currentTimeMillis()
    /**
     * Makes the leftover-transfer scan run once per process, in whichever `open` job reaches it
     * first.
     */
    private val staleScanned = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val states = LudashiStore.entries.associateWith { MutableStateFlow(StoreSnapshot()) }
    /**
     * Set by `cancel` and cleared by `fresh`. `cancelled` and `live` read it.
     */
    private val cancellations = LudashiStore.entries.associateWith { AtomicBoolean(false) }
    // Bumped on every cancel so work started by an older operation stops counting as live.
    private val generations = LudashiStore.entries.associateWith { AtomicInteger() }
    /**
     * Holds the store and generation captured at launch. `asContextElement` restores it on
     * whatever thread the coroutine resumes on.
     */
    private val operationContext = ThreadLocal<Pair<LudashiStore, Int>>()
    /**
     * Most recent job per store. `cancel` removes it and cancels it.
     */
    private val tasks = ConcurrentHashMap<LudashiStore, Job>()
    /**
     * Lets the loading in `open` happen once per store for the life of the process.
     */
    private val initialized = ConcurrentHashMap.newKeySet<LudashiStore>()
    private val processes = ConcurrentHashMap<String, Process>()
    /**
     * Folders stay here until they no longer exist, so cleanup interrupted by a pause is retried
     * later.
     */
    private val discarded = ConcurrentHashMap.newKeySet<File>()
    private val badges = ConcurrentHashMap<LudashiStore, Bitmap>()

    private val artwork = ConcurrentHashMap.newKeySet<String>()
    /**
     * Limits cover downloads to two concurrent transfers.
     */
    private val artworkSlots = Semaphore(2)

    /**
     * If the generation is 3 at launch and `cancel` then bumps it to 4, `live` returns false
     * inside that coroutine from then on.
     */
    internal fun operation(store: LudashiStore) = operationContext.asContextElement(store to generations.getValue(store).get())
    /**
     * Outside a tagged coroutine, or inside one for another store, only the cancel flag counts.
     * Inside a tagged coroutine for this store, the captured generation must also still be
     * current.
     */
    internal fun live(store: LudashiStore) = !cancelled(store) && operationContext.get().let {
        it == null || it.first != store || it.second == generations.getValue(store).get()
    }
    internal fun state(store: LudashiStore) = states.getValue(store)
    internal fun cancelled(store: LudashiStore) = cancellations.getValue(store).get()
    /**
     * Leaves the generation untouched, so coroutines from before a cancel stay non-live even after
     * the flag is cleared.
     */
    internal fun fresh(store: LudashiStore) = cancellations.getValue(store).set(false)

    /**
     * Busy is cleared here because the cancelled job's `finally` sees `live` as false and skips
     * that update.
     */
    fun cancel(store: LudashiStore) {
        ItchCatalog.cancel()
        generations.getValue(store).incrementAndGet()
        cancellations.getValue(store).set(true)
        tasks.remove(store)?.cancel()
        state(store).update { it.copy(busy = false) }
        StoreNetwork.stop(store)
        processes.remove(store.id)?.destroy()
    }

    @JvmStatic
    fun pauseForGame() {
        paused = true
        LudashiStore.entries.forEach(::cancel)
        // Destroys tracked processes whose keys are not store ids, since `cancel` already removed
        // and destroyed those.
        processes.values.forEach(Process::destroy)
        GogLibrary.cancelled = true
        GogApi.cancelWork()
    }

    @JvmStatic
    fun resumeForLibrary() {
        // While container sessions are active, this returns and stays paused, so a later call is
        // needed to resume.
        if (!paused || ContainerSessionGate.hasActiveSessions()) return
        paused = false
        // `initialized` is left as is, so a later `open` only clears flags and does not reload.
        LudashiStore.entries.forEach(::fresh)
        scope.launch { cleanDiscarded() }
    }

    internal fun trackProcess(store: String, process: Process) {
        processes[store] = process
        // A process registered during a pause is destroyed at once but stays in the map.
        if (paused) process.destroy()
    }

    internal fun discard(folder: File) {
        discarded.add(folder)
        // During a pause the folder is only queued, and `resumeForLibrary` cleans it.
        if (!paused) scope.launch { cleanDiscarded() }
    }

    /**
     * The bottom-up walk deletes children before their parent. The first failed delete skips the
     * rest of that folder, and a pause stops everything, leaving unfinished folders in the set.
     */
    private fun cleanDiscarded() {
        discarded.toList().forEach { folder ->
            for (file in folder.walkBottomUp()) {
                if (paused) return
                if (file.exists() && !file.delete()) break
            }
            if (!folder.exists()) discarded.remove(folder)
        }
    }

    internal fun root(context: Context, store: LudashiStore) = File(context.filesDir, "ludashi-stores/${store.id}").apply { mkdirs() }
    internal fun records(context: Context, store: LudashiStore) = File(root(context, store), "installed").apply { mkdirs() }
    /**
     * The path comes from a hash of the vault's account. It is null with no vault or a blank
     * account, so callers needing it throw.
     */
    private fun cache(context: Context, store: LudashiStore) =
        StoreVault.load(context, store)?.optString("account")?.takeIf(String::isNotBlank)
            ?.let { File(root(context, store), "libraries/${storeHash(it)}.json") }

    /**
     * Keeps only parseable records whose `path` is an existing directory, keyed by file name
     * without extension. The revision bump notifies observers even when the map is unchanged.
     */
    internal fun installed(context: Context, store: LudashiStore) = state(store).update { current -> current.copy(
        installed = records(context, store).listFiles().orEmpty().filter { it.extension == "json" }
            .mapNotNull { record -> runCatching {
                val item = JSONObject(record.readText())
                (record.nameWithoutExtension to item).takeIf { File(item.getString("path")).isDirectory }
            }.getOrNull() }.toMap(),
        revision = current.revision + 1,
    ) }

    fun open(context: Context, store: LudashiStore) {
        if (!store.enabled(context) || paused) return
        fresh(store)
        // Only the first call for a store loads. Later calls only clear the cancel flag above.
        if (!initialized.add(store)) return
        val app = context.applicationContext
        fresh(store)
        tasks[store] = scope.launch(operation(store)) {
            try {
                if (staleScanned.compareAndSet(false, true)) File(app.filesDir, "store-transfers")
                    .listFiles().orEmpty().filter { it.isDirectory && it.lastModified() < processStarted }
                    .forEach(::discard)
                installed(app, store)
                state(store).update { it.copy(transfers = StoreTransfers.load(app, store)) }
                val signedIn = StoreVault.load(app, store) != null
                state(store).update { it.copy(signedIn = signedIn) }
                val collection = cache(app, store)
                // A corrupt cache file is ignored, leaving the game list as it was.
                if (collection?.isFile == true) runCatching {
                    val games = JSONArray(collection.readText())
                    state(store).update { current -> current.copy(
                        games = (0 until games.length()).map { index -> StoreGame.parse(games.getJSONObject(index)) },
                    ) }
                }
                // Cached libraries older than six hours are reloaded.
                if (signedIn && (collection?.lastModified() ?: 0L) < System.currentTimeMillis() - 21_600_000) refreshNow(app, store)
            } catch (error: Exception) {
                // Errors from a job that was cancelled or paused are dropped so they don't
                // overwrite the current state.
                if (live(store) && !paused) state(store).update { it.copy(busy = false, error = error.message.orEmpty()) }
            }
        }
    }

    internal fun run(context: Context, store: LudashiStore, operation: suspend () -> Unit) {
        // Requests made while a job is busy are ignored, not queued.
        if (paused || !store.enabled(context) || state(store).value.busy) return
        // Cancelling first bumps the generation, so an older job's `finally` cannot clear busy for
        // this new one.
        cancel(store)
        fresh(store)
        tasks[store] = scope.launch(operation(store)) {
            state(store).update { it.copy(busy = true, error = "") }
            try {
                operation()
            } catch (error: Exception) {
                // Cancellation is checked here with `cancelled`, not `live`.
                if (!cancelled(store) && !paused) state(store).update { state -> state.copy(error = error.message ?: "Store operation failed") }
            } finally {
                // Only the job that is still current clears busy.
                if (live(store)) state(store).update { it.copy(busy = false) }
                StoreNetwork.stopIfIdle(store)
            }
        }
    }

    fun refresh(context: Context, store: LudashiStore) = run(context, store) {
        refreshNow(context.applicationContext, store)
    }

    /**
     * Network state is checked before and after the load, and `ensureActive` stops here if the job
     * was cancelled during it. The cache file is written before the state is updated.
     */
    internal suspend fun refreshNow(context: Context, store: LudashiStore) {
        StoreNetwork.check(context, store)
        state(store).update { it.copy(busy = true, error = "") }
        val loaded = ItchConnector.library(context)
        currentCoroutineContext().ensureActive()
        StoreNetwork.check(context, store)
        val games = libraryResult(loaded, state(store).value.games)
        val file = cache(context, store) ?: error("Store account is missing")
        atomicStoreFile(file, JSONArray().apply { games.forEach { put(it.json()) } }.toString())
        state(store).update { it.copy(games = games, signedIn = true, busy = false) }
    }

    /**
     * If previous is [a (custom), b] and loaded is [b, c], the result is [b, c, a]. An empty load
     * keeps all previous games. If a custom id is loaded again, the loaded copy wins through
     * `distinctBy` and gets the custom flag on a copied metadata object.
     */
    internal fun libraryResult(loaded: List<StoreGame>, previous: List<StoreGame>): List<StoreGame> {
        val custom = previous.filter { it.metadata.optBoolean("custom") }.map { it.id }.toSet()
        val next = loaded.map { game -> if (game.id in custom) game.copy(metadata = JSONObject(game.metadata.toString()).put("custom", true)) else game }
        val retained = previous.filter { loaded.isEmpty() || it.id in custom }
        return (next + retained).distinctBy { it.id }
    }

    /**
     * Ignored while busy. Clearing the vault and cookies runs on the IO scope after `cancel`.
     */
    fun signOut(context: Context, store: LudashiStore) {
        if (state(store).value.busy) return
        cancel(store)
        scope.launch {
            StoreVault.clear(context, store)
            val cookies = CookieManager.getInstance()
            listOf("itch.io", "www.itch.io").forEach { host ->
                val url = "https://$host"
                val value = cookies.getCookie(url) ?: return@forEach
                value.split(';').forEach { cookie ->
                    val name = cookie.substringBefore('=').trim()
                    // Each cookie is expired twice, with and without a Domain attribute, so both
                    // domain cookies and host-only cookies are overwritten.
                    cookies.setCookie(url, "$name=; Domain=.itch.io; Path=/; Max-Age=0")
                    cookies.setCookie(url, "$name=; Path=/; Max-Age=0")
                }
            }
            cookies.flush()
            state(store).update { it.copy(games = emptyList(), signedIn = false, busy = false, error = "") }
        }
    }

    internal suspend fun loginFinished(context: Context, store: LudashiStore) {
        // Clearing games first means `libraryResult` keeps no custom games from the previous list.
        state(store).update { it.copy(games = emptyList(), signedIn = true) }
        refreshNow(context, store)
    }

    /**
     * Replaces any entry with the same id by a custom-flagged copy, persists the list, then
     * publishes it. It throws when no account is stored.
     */
    internal fun keepGame(context: Context, game: StoreGame) {
        val next = state(game.store).value.games.filterNot { it.id == game.id } +
                game.copy(metadata = JSONObject(game.metadata.toString()).put("custom", true))
        val file = cache(context, game.store) ?: error("Sign in first")
        atomicStoreFile(file, JSONArray().apply { next.forEach { put(it.json()) } }.toString())
        state(game.store).update { it.copy(games = next) }
    }

    /**
     * Library games come first, so `distinctBy` prefers them over copies embedded in installed
     * records. Unparseable records are skipped.
     */
    internal fun allGames(snapshot: StoreSnapshot) =
        (snapshot.games + snapshot.installed.values.mapNotNull { runCatching { StoreGame.parse(it.getJSONObject("game")) }.getOrNull() })
            .distinctBy(StoreGame::id)

    /**
     * With `mainLibraryOnly`, only installed or custom-flagged games are listed.
     */
    internal fun items(context: Context, store: LudashiStore, snapshot: StoreSnapshot, mainLibraryOnly: Boolean = false): List<LibraryItem> {
        if (!store.enabled(context)) return emptyList()
        // The badge is drawn once per store into a 64 by 64 bitmap and reused.
        val fallback = badges.computeIfAbsent(store) { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also { bitmap ->
            context.getDrawable(store.icon)?.run { setBounds(0, 0, 64, 64); draw(Canvas(bitmap)) }
        } }
        val prefs = context.getSharedPreferences("ludashi-store-games", Context.MODE_PRIVATE)
        // Listing the directory once avoids a file check for each game.
        val covers = File(context.cacheDir, "${store.id}-art").list()?.toSet().orEmpty()
        val all = allGames(snapshot)
        return all.filter { !mainLibraryOnly || it.key in snapshot.installed || it.metadata.optBoolean("custom") }.map { game ->
            val installed = snapshot.installed[game.key]
            val cover = File(context.cacheDir, "${store.id}-art/${game.key}.jpg").takeIf { "${game.key}.jpg" in covers }
            LibraryItem(
                "${store.id}-${game.key}",
                game.uri,
                game.title,
                "${store.title} \u00b7 ${if (installed != null) "Installed" else "Not installed"}",
                cover?.path,
                cover?.path,
                null,
                fallback,
                prefs.getBoolean("${store.id}-${game.key}-favorite", false),
                prefs.getLong("${store.id}-${game.key}-last", 0),
            )
        }
    }

    fun openGame(context: Context, path: String) {
        val store = LudashiStore.fromPath(path) ?: return
        // The text after `://` in the path is the URI-encoded game id.
        StoreDetailActivity.open(context, store.id, Uri.decode(path.substringAfter("://")))
    }

    fun requestArt(context: Context, path: String) {
        val store = LudashiStore.fromPath(path) ?: return
        if (paused || !store.enabled(context)) return
        val id = Uri.decode(path.substringAfter("://"))
        val game = allGames(state(store).value).firstOrNull { it.id == id }
            ?: ItchCatalog.game(id)
            ?: return
        val cached = File(context.cacheDir, "${store.id}-art/${game.key}.jpg")
        // A cover already on disk, a blank image URL, or a download already in flight for this
        // path means nothing is started.
        if (cached.isFile || game.image.isBlank() || !artwork.add(path)) return
        scope.launch(operation(store)) {
            artworkSlots.acquire()
            try {
                StoreNetwork.check(context, store)
                cached.parentFile?.mkdirs()
                // Downloading to a `.pending` file and then renaming keeps a partial download from
                // ever appearing as the cached cover. The download is capped at 20 MiB.
                val partial = File(cached.parentFile, "${cached.name}.pending")
                partial.writeBytes(StoreNetwork.bytes(context, store, game.image, 20 * 1024 * 1024))
                if (!partial.renameTo(cached)) error("Check failed.")
                // For an installed game, the icon is refreshed in that game's container.
                state(store).value.installed[game.key]?.let {
                    StoreInstalls.icon(context, game, it.getInt("container"))
                }
                // The revision bump makes observers rebuild items so the new cover appears.
                state(store).update { snapshot -> snapshot.copy(revision = snapshot.revision + 1) }
            } catch (_: Exception) {
            } finally { artworkSlots.release(); artwork.remove(path); StoreNetwork.stopIfIdle(store) }
        }
    }
}
