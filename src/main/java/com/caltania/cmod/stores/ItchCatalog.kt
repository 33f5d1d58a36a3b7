/*
 * Browses the itch.io Windows game catalog by fetching its RSS feeds, turning feed items into
 * StoreGame records and publishing progress through one MutableStateFlow. open is the entry point.
 * It cancels any earlier load, which bumps a generation counter, then launches a coroutine that
 * fetches one paged feed, a keyed search, or four featured section feeds. Results reach state only
 * while that generation still matches, so a superseded load cannot overwrite a newer one. Feeds
 * are cached on disk for three hours, and games that reach the results are kept in a map that game
 * and selected read from.
 */
package com.caltania.cmod.stores

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

object ItchCatalog {
    /**
     * Tags every feed request and is passed to search, so cancel can stop those calls through
     * stopTagged.
     */
    const val REQUEST_TAG = "itch-discovery"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Incremented by each cancel; a running load captures the value and writes state only while it
     * still matches.
     */
    private val generation = AtomicInteger()
    /**
     * Keyed by StoreGame.id, which for feed items is the URL returned by ItchConnector.gameUrl.
     */
    private val known = ConcurrentHashMap<String, StoreGame>()
    private var job: Job? = null
    /**
     * Time in millis of the last finished load; open uses it with the three-hour window to skip
     * reloading an unchanged query.
     */
    private var refreshed = 0L

    val state = MutableStateFlow(ItchCatalogSnapshot())
    /**
     * url accepts only these values; "popular" and "any" are the defaults and add no path segment.
     */
    val sorts = listOf("popular", "newest", "top-rated", "top-sellers", "new-and-popular")
    val prices = listOf("any", "price-free", "on-sale", "store")

    fun game(id: String): StoreGame? = known[id]

    fun rememberGame(context: Context, game: StoreGame) {
        known[game.id] = game
        // selected reads storeHash(id).take(32) as the file name, so restoring depends on game.key
        // matching that name.
        val file = File(context.filesDir, "itch-selected/${game.key}.json")
        atomicStoreFile(file, game.json().toString())
    }

    fun selected(context: Context, id: String): StoreGame? =
        known[id] ?: runCatching {
            val file = File(context.filesDir, "itch-selected/${storeHash(id).take(32)}.json")
            StoreGame.parse(JSONObject(file.readText())).also {
                require(it.id == id)
                known[id] = it
            }
        }.getOrNull()

    fun url(query: ItchBrowseQuery, page: Int): String {
        // Throws IllegalArgumentException for an unknown sort or price, or for a page below 1.
        require(query.sort in sorts && query.price in prices && page > 0)
        // Turns the tag into a slug of at most 80 characters, so " Visual Novel! " becomes
        // "visual-novel".
        val tag = query.tag.trim().lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "-").trim('-').take(80)
        // For example, sort "newest", price "price-free" and tag "rpg" give
        // newest/price-free/platform-windows/tag-rpg, while the default query gives only
        // platform-windows.
        val path = listOfNotNull(
            query.sort.takeUnless { it == "popular" },
            query.price.takeUnless { it == "any" },
            "platform-windows",
            tag.takeIf(String::isNotBlank)?.let { "tag-$it" },
        ).joinToString("/")
        // Page 1 has no query string, so each page gets its own URL and its own cache entry in
        // feed.
        return "https://itch.io/games/$path.xml" + if (page > 1) "?page=$page" else ""
    }

    fun parse(xml: String): List<StoreGame> {
        val doc = Jsoup.parse(xml, "", Parser.xmlParser())
        // Rejects responses that are not an RSS channel, such as an HTML error page, so they are
        // not cached as empty feeds.
        require(doc.selectFirst("rss > channel") != null) { "itch.io did not return a game feed" }
        // Items that fail the checks below are skipped rather than failing the feed, and duplicate
        // ids keep their first copy.
        return doc.select("item").mapNotNull { item ->
            val url = runCatching { ItchConnector.gameUrl(item.selectFirst("link")?.text().orEmpty()) }.getOrNull()
                ?: return@mapNotNull null
            val title = item.selectFirst("title")?.text().orEmpty()
            // Falls back to the title text before " [", so "Foo [Free]" becomes "Foo".
            val name = item.selectFirst("plainTitle")?.text().orEmpty()
                .ifBlank { title.substringBefore(" [") }
            if (name.isBlank()) return@mapNotNull null
            val price = item.selectFirst("price")?.text().orEmpty()
            // A game counts as free either by its price text or by a "[Free]" marker in the title.
            val free = price in listOf("$0.00", "0.00", "Free", "free") || title.contains("[Free]")
            // The description is reduced from HTML to plain text and cut to 2,500 characters.
            StoreGame(
                store = LudashiStore.ITCH,
                id = url,
                title = name,
                image = item.selectFirst("imageurl")?.text().orEmpty(),
                metadata = JSONObject().put("catalog", true).put("free", free).put("price", price)
                    .put("information", JSONObject()
                        .put(
                            "description",
                            Jsoup.parse(item.selectFirst("description")?.text().orEmpty()).text().take(2_500),
                        )
                        .put("releaseDate", item.selectFirst("createDate")?.text().orEmpty())),
            )
        }.distinctBy { it.id }
    }

    private fun feed(
        context: Context,
        query: ItchBrowseQuery,
        page: Int,
        force: Boolean,
    ): List<StoreGame> {
        val url = url(query, page)
        // The cache file name is a hash of the full URL, so every query and page combination is
        // cached separately.
        val file = File(context.cacheDir, "itch-catalog/${storeHash(url)}.json")
        // 3 * 60 * 60_000 is 10,800,000 ms, which is three hours; force always skips the cache.
        if (!force && file.isFile && System.currentTimeMillis() - file.lastModified() < 3 * 60 * 60_000L) {
            // An unreadable cache falls through to the network, and the return inside leaves feed
            // directly with the cached list.
            runCatching {
                val array = JSONArray(file.readText())
                return List(array.length()) { StoreGame.parse(array.getJSONObject(it)) }
            }
        }
        val games = StoreNetwork.request(
            context,
            LudashiStore.ITCH,
            Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/128.0.0.0 Mobile Safari/537.36")
                .header("Accept", "application/rss+xml, application/xml, text/xml")
                .build(),
        ) { parse(it.body?.string().orEmpty()) }
        // Written only after the request and parse succeed, because a failure throws first and
        // leaves the old cache in place.
        atomicStoreFile(file, JSONArray().apply { games.forEach { put(it.json()) } }.toString())
        return games
    }

    fun cancel() {
        // Bumping generation first means a coroutine that is still finishing no longer writes to
        // state.
        generation.incrementAndGet()
        job?.cancel()
        job = null
        StoreNetwork.stopTagged(LudashiStore.ITCH, REQUEST_TAG)
        // Keeps the games already shown and clears only the loading flag.
        state.update { it.copy(loading = false) }
    }

    /** Reopens the current query unless a load is running; open skips a fresh, loaded query. */
    fun retryIfIdle(context: Context) {
        if (!state.value.loading) open(context)
    }

    fun open(
        context: Context,
        query: ItchBrowseQuery = state.value.query,
        force: Boolean = false,
        more: Boolean = false,
    ) {
        // Does nothing while store sessions are paused or the itch store is disabled.
        if (StoreSessions.paused || !LudashiStore.ITCH.enabled(context)) return
        // Skips the load when the same query already loaded without error, shows results and was
        // refreshed within three hours.
        if (
            !force && !more && query == state.value.query && state.value.error.isBlank() &&
            state.value.loaded && (state.value.sections.isNotEmpty() || state.value.games.isNotEmpty()) &&
            System.currentTimeMillis() - refreshed < 3 * 60 * 60_000L
        ) return
        // Loading more is ignored while a load runs or when paging has ended.
        if (more && (state.value.loading || !state.value.more)) return

        // current is read after cancel, so it holds the generation this new load owns.
        cancel()
        StoreSessions.fresh(LudashiStore.ITCH)
        val current = generation.get()
        val appContext = context.applicationContext
        val targetPage = if (more) state.value.page + 1 else 1
        val previous = if (more) state.value.games else emptyList()
        // A new query starts from an empty snapshot, while loading more keeps the shown games and
        // clears only the error.
        state.update {
            if (more) it.copy(loading = true, error = "")
            else ItchCatalogSnapshot(query = query, loading = true)
        }
        job = scope.launch(StoreSessions.operation(LudashiStore.ITCH)) {
            try {
                StoreNetwork.check(appContext, LudashiStore.ITCH)
                if (!query.featured) {
                    var fetched = emptyList<StoreGame>()
                    val games = if (query.search.isBlank()) {
                        feed(appContext, query, targetPage, force).also { fetched = it }
                    } else {
                        // Search needs an itch API key; without one the load fails with the
                        // localized login message.
                        check(ItchApi.key(appContext).isNotBlank()) {
                            uiStr(R.string.store_itch_search_login)
                        }
                        // fetched keeps the unfiltered results, so paging continues even when the
                        // free filter removes a whole page.
                        ItchApi.search(appContext, query.search, targetPage, REQUEST_TAG).also { fetched = it }.filter {
                            query.price != "price-free" || it.metadata.optBoolean("free")
                        }
                    }
                    // Stops here if the load was cancelled while the request ran, before anything
                    // is stored.
                    ensureActive()
                    StoreNetwork.check(appContext, LudashiStore.ITCH)
                    games.forEach { known[it.id] = it }
                    // distinctBy keeps the first copy, so games from earlier pages win. Paging
                    // stops when a fetched page is empty or its kept games add nothing new, which
                    // prevents endless paging when the feed repeats a page. A page whose games
                    // were all filtered out keeps paging open.
                    val merged = (previous + games).distinctBy { it.id }
                    if (generation.get() == current) {
                        state.update {
                            it.copy(
                                games = merged,
                                page = targetPage,
                                more = fetched.isNotEmpty() && (merged.size > previous.size || games.isEmpty()),
                            )
                        }
                    }
                } else {
                    // A linked map keeps the sections in request order.
                    val sections = linkedMapOf<String, List<StoreGame>>()
                    var error = ""
                    listOf(
                        "newest" to ItchBrowseQuery(sort = "newest"),
                        "sale" to ItchBrowseQuery(price = "on-sale"),
                        "free" to ItchBrowseQuery(price = "price-free"),
                        "popular" to ItchBrowseQuery(),
                    ).forEachIndexed { index, pair ->
                        // Space out the section feed requests
                        if (index > 0) delay(1_200)
                        ensureActive()
                        // Each section fails on its own; the last error message is shown only when
                        // no section succeeded.
                        runCatching { feed(appContext, pair.second, 1, force) }
                            .onSuccess {
                                sections[pair.first] = it
                                it.forEach { game -> known[game.id] = game }
                            }
                            .onFailure { error = it.message.orEmpty() }
                        // State is updated after each section, so sections appear as they arrive.
                        if (generation.get() == current) {
                            state.update {
                                it.copy(
                                    sections = sections.toMap(),
                                    error = if (sections.isEmpty()) error else "",
                                )
                            }
                        }
                    }
                }
                if (generation.get() == current) {
                    // A featured load counts as loaded only when all four sections succeeded, so
                    // open retries a partial result.
                    state.update { it.copy(loaded = !query.featured || it.sections.size == 4) }
                }
                refreshed = System.currentTimeMillis()
            } catch (exception: Exception) {
                // Cancellation, and failures while sessions are paused, are not shown as errors.
                if (generation.get() == current && !StoreSessions.paused && exception !is CancellationException) {
                    state.update { it.copy(error = exception.message.orEmpty()) }
                }
            } finally {
                // Only the load that owns the generation clears loading, so it cannot end a newer
                // load's spinner.
                if (generation.get() == current) state.update { it.copy(loading = false) }
                StoreNetwork.stopIfIdle(LudashiStore.ITCH)
            }
        }
    }
}
