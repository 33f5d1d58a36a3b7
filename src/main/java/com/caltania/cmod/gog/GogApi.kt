/*
 * Talks to GOG's sign-in, product, library and download endpoints over HttpURLConnection. Sign-in
 * builds the authorize URL, checks the redirect callback against a state value, and exchanges or
 * refreshes tokens. get calls json with the stored access token and refreshes the token once on
 * HTTP 401. Every connection goes through track, which refuses work while StoreSessions.paused is
 * set and records the connection in a shared set, so cancelWork can disconnect open requests.
 * Downloads fetch checksum XML through integrity, reconcile sizes with verifiedLength, then stream
 * the data through receive, which appends on resume and checks length and MD5 at the end.
 */
package com.caltania.cmod.gog

import android.content.Context
import android.net.Uri
import android.util.Xml
import com.caltania.cmod.stores.StoreNetwork
import com.caltania.cmod.stores.StoreSessions
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

object GogApi {
    const val CLIENT_ID = "YOUR_GOG_CLIENT_ID"
    private const val CLIENT_SECRET = "YOUR_GOG_CLIENT_SECRET"
    const val REDIRECT = "https://embed.gog.com/on_login_success?origin=client"
    /**
     * Shared across threads: each request adds its connection here in track and removes it in a
     * finally block, so cancelWork sees only requests still in flight.
     */
    private val connections = ConcurrentHashMap.newKeySet<HttpURLConnection>()

    /**
     * Takes a snapshot of the set first, then disconnects through StoreNetwork.closeOffMain; each
     * disconnect failure is swallowed so one bad connection does not stop the rest.
     */
    fun cancelWork() {
        val open = connections.toList()
        if (open.isEmpty()) return
        StoreNetwork.closeOffMain {
            open.forEach { runCatching { it.disconnect() } }
        }
    }

    private fun track(connection: HttpURLConnection) {
        // Checked both before and after registering, because a pause that lands between the first
        // check and the add could come after cancelWork has already taken its snapshot.
        if (StoreSessions.paused) throw IllegalStateException("Store requests are paused while a game runs")
        connections += connection
        if (StoreSessions.paused) {
            connections -= connection
            connection.disconnect()
            throw IllegalStateException("Store request cancelled")
        }
    }

    fun loginUrl(state: String): String = Uri.parse("https://auth.gog.com/auth").buildUpon()
        .appendQueryParameter("client_id", CLIENT_ID)
        .appendQueryParameter("redirect_uri", REDIRECT)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("layout", "client2")
        .appendQueryParameter("state", state)
        .build().toString()

    /**
     * Only https URLs on gog.com or one of its subdomains pass, and the suffix check includes the
     * leading dot. A malformed URL makes URL() throw, which yields false.
     */
    fun trusted(url: String): Boolean = runCatching {
        URL(url).let { it.protocol == "https" && (it.host == "gog.com" || it.host.endsWith(".gog.com")) }
    }.getOrDefault(false)

    /**
     * Returns null for any URL that is not the login-success page, so callers can ignore other
     * navigations. A matching page with the wrong state throws, and a blank code also yields null.
     */
    fun callback(url: String, state: String): String? {
        val uri = Uri.parse(url)
        if (uri.scheme != "https" || uri.host != "embed.gog.com" || uri.path != "/on_login_success") return null
        if (uri.getQueryParameter("state") != state) throw IllegalStateException("GOG sign-in state did not match. Please retry.")
        return uri.getQueryParameter("code")?.takeIf { it.isNotBlank() }
    }

    /**
     * One endpoint serves both grants: with refresh=true, value is sent as refresh_token,
     * otherwise as the authorization code. The result must carry both tokens because get later
     * reads each of them from the saved account.
     */
    fun token(value: String, refresh: Boolean): JSONObject {
        val url = Uri.parse("https://auth.gog.com/token").buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("client_secret", CLIENT_SECRET)
            .appendQueryParameter("grant_type", if (refresh) "refresh_token" else "authorization_code")
            .appendQueryParameter(if (refresh) "refresh_token" else "code", value)
            .appendQueryParameter("redirect_uri", REDIRECT)
            .build().toString()
        return json(url).also {
            if (it.optString("access_token").isBlank() || it.optString("refresh_token").isBlank())
                throw IllegalStateException("GOG returned incomplete sign-in details")
        }
    }

    /**
     * Redirects are off and any status other than 200 fails, so a response cannot move the request
     * away from the URL checked by trusted. A 401 is raised as Unauthorized so get can refresh the
     * token.
     */
    private fun json(url: String, bearer: String? = null): JSONObject {
        if (!trusted(url)) throw IllegalArgumentException("Invalid GOG API address")
        val connection = URL(url).openConnection() as HttpURLConnection
        track(connection)
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.setRequestProperty("User-Agent", "Ludashi/5.0")
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // The finally block unregisters and disconnects on success and failure alike, so the
        // shared set holds only live requests.
        try {
        if (connection.responseCode == 401) throw Unauthorized()
        if (connection.responseCode != 200) throw IllegalStateException("GOG request failed (HTTP ${connection.responseCode})")
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connections -= connection
            connection.disconnect()
        }
    }

    fun product(id: String, details: Boolean = false): JSONObject {
        // Only positive numeric ids pass, so the id cannot alter the path; "0", "-5" and "12a" all
        // fail the require.
        require(id.toLongOrNull()?.let { it > 0 } == true)
        return json("https://api.gog.com/products/$id" + if (details) "?expand=description,screenshots,downloads" else "")
    }

    /**
     * Synchronized so that concurrent callers cannot both refresh and save at the same time. The
     * refresh happens only once; a 401 on the retried call propagates as Unauthorized. The refresh
     * response may lack user_id, so the old one is copied over before saving.
     */
    @Synchronized
    fun get(context: Context, url: String): JSONObject {
        if (!GogSettings.enabled(context)) throw IllegalStateException("GOG integration is disabled")
        val account = GogAccount.load(context) ?: throw IllegalStateException("Sign in to GOG first")
        try {
            return json(url, account.getString("access_token"))
        } catch (unauthorized: Unauthorized) {
            val refreshed = token(account.getString("refresh_token"), true)
            if (!refreshed.has("user_id")) refreshed.put("user_id", account.getString("user_id"))
            GogAccount.save(context, refreshed)
            return json(url, refreshed.getString("access_token"))
        }
    }

    fun library(context: Context, progress: (Int) -> Unit): List<GogGame> {
        return libraryPages(
            { page ->
                get(context, "https://embed.gog.com/account/getFilteredProducts?mediaType=1&sortBy=title&system=windows&page=$page")
            },
            progress
        )
    }

    /**
     * The fetcher is a parameter, so paging runs without the network. Pages start at 1 and
     * continue while page <= totalPages from the latest response. For example, totalPages 3
     * fetches pages 1, 2 and 3. Because of the do-while, page 1 is fetched even when totalPages is
     * 0. Games are keyed by id, so a product repeated across pages keeps its first position but
     * takes its later data.
     */
    fun libraryPages(
        fetch: (Int) -> JSONObject,
        progress: (Int) -> Unit
    ): List<GogGame> {
        val games = LinkedHashMap<String, GogGame>()
        var page = 1
        do {
            val json = fetch(page)
            val products = json.getJSONArray("products")
            for (i in 0 until products.length()) {
                val game = GogGame.parse(products.getJSONObject(i))
                games[game.id] = game
            }
            progress(games.size)
            val totalPages = json.getInt("totalPages")
            // Rejects a negative total or one above 10,000, so a bad response cannot drive paging
            // without limit.
            require(totalPages in 0..10_000) { "Invalid GOG library pagination" }
            page++
        } while (page <= totalPages)
        return games.values.toList()
    }

    /**
     * Keeps only Windows installers that list at least one file; a product without downloads
     * yields an empty list.
     */
    fun installers(product: JSONObject): List<JSONObject> {
        val installers = product.optJSONObject("downloads")?.optJSONArray("installers") ?: JSONArray()
        return (0 until installers.length()).map { installers.getJSONObject(it) }
            .filter { it.optString("os").equals("windows", true) && (it.optJSONArray("files")?.length() ?: 0) > 0 }
    }

    /**
     * Rejects names that could point outside the target directory or break lines: blank, ".",
     * "..", or names containing a slash, backslash, CR, LF or NUL. Any other name is returned
     * unchanged.
     */
    fun safeFile(name: String): String {
        require(name.isNotBlank() && name != "." && name != ".." && name.none { it in "/\\\r\n\u0000" }) {
            "Invalid GOG download filename"
        }
        return name
    }

    /**
     * Prefers a path query parameter over the URL path and keeps only the last segment; for
     * example, ?path=/a/b/setup.exe gives setup.exe.
     */
    fun fileName(url: String): String {
        val uri = Uri.parse(url)
        val value = uri.getQueryParameter("path") ?: uri.path ?: throw IllegalStateException("Missing GOG filename")
        return safeFile(value.substringAfterLast('/'))
    }

    data class Integrity(val size: Long = 0, val md5: String? = null)

    /**
     * Only the first file element is used. It must carry a positive total_size and a 32-hex-digit
     * md5, or the call throws. A document with no file element throws too.
     */
    fun checksum(xml: String): Integrity {
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "file") {
                val size = parser.getAttributeValue(null, "total_size")?.toLongOrNull() ?: 0L
                val md5 = parser.getAttributeValue(null, "md5")?.takeIf { it.matches(Regex("[a-fA-F0-9]{32}")) }
                if (size <= 0 || md5 == null) throw IllegalArgumentException("Invalid GOG checksum metadata")
                return Integrity(size, md5)
            }
            parser.next()
        }
        throw IllegalStateException("Missing GOG checksum metadata")
    }

    /**
     * A link without a checksum URL yields Integrity() with size 0 and no md5, which
     * verifiedLength treats as unverified. Up to nine requests are made, following redirects by
     * hand and requiring HTTPS on each hop.
     */
    fun integrity(context: Context, link: JSONObject): Integrity {
        val checksum = link.optString("checksum")
        if (checksum.isBlank()) return Integrity()
        var url = checksum
        repeat(9) {
            val parsed = URL(url)
            if (parsed.protocol != "https") throw IllegalArgumentException("GOG checksum requires HTTPS")
            val connection = parsed.openConnection() as HttpURLConnection
            track(connection)
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // The account token is only sent to GOG hosts.
            if (trusted(url)) GogAccount.load(context)?.optString("access_token")
                ?.takeIf { it.isNotBlank() }?.let {
                connection.setRequestProperty("Authorization", "Bearer $it")
            }
            try {
            // Location may be relative; URL(parsed, ...) resolves it against the current hop.
            if (connection.responseCode in listOf(301, 302, 303, 307, 308)) {
                url = URL(parsed, connection.getHeaderField("Location")
                    ?: throw IllegalStateException("Missing checksum redirect")).toString()
            } else {
                if (connection.responseCode != 200)
                    throw IllegalStateException("GOG checksum request failed (HTTP ${connection.responseCode})")
                return connection.inputStream.bufferedReader().use { it.readText() }.let(::checksum)
            }
            } finally {
                connections -= connection
                connection.disconnect()
            }
        }
        throw IllegalStateException("Too many GOG checksum redirects")
    }

    /**
     * When both sizes are known they must agree; the metadata size wins, otherwise the transport
     * size is used. For example, transport 0 with integrity.size 500 gives 500. If both are 0, the
     * call throws unless an md5 exists, and then it returns 0, which receive treats as no length
     * check.
     */
    fun verifiedLength(transport: Long, integrity: Integrity): Long {
        if (transport > 0 && integrity.size > 0 && transport != integrity.size)
            throw IllegalStateException("GOG download size disagrees with its checksum")
        val length = integrity.size.takeIf { it > 0 } ?: transport
        if (length <= 0 && integrity.md5 == null)
            throw IllegalStateException("GOG did not provide a verifiable file size or checksum")
        return length
    }

    fun download(
        url: String,
        file: File,
        integrity: Integrity,
        cancelled: () -> Boolean,
        progress: (Long, Long) -> Unit
    ) {
        var nextUrl = url
        // The existing file length is the resume offset; a nonempty file sends a Range request
        // starting there.
        val resume = file.length()
        var connection: HttpURLConnection? = null
        try {
            // Redirects are followed by hand so every hop is checked for HTTPS.
            for (redirect in 0..8) {
                val parsed = URL(nextUrl)
                if (parsed.protocol != "https") throw IllegalArgumentException("GOG download requires HTTPS")
                connection = parsed.openConnection() as HttpURLConnection
                track(connection)
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                // Identity encoding keeps the received byte counts comparable with Content-Length
                // and Content-Range.
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (resume > 0) connection.setRequestProperty("Range", "bytes=$resume-")
                if (connection.responseCode in listOf(301, 302, 303, 307, 308)) {
                    nextUrl = URL(parsed, connection.getHeaderField("Location")
                        ?: throw IllegalStateException("Missing download redirect")).toString()
                    connections -= connection
                    connection.disconnect()
                    continue
                }
                // A 200 reply to a resume request carries the whole file, so receive starts at
                // offset 0 and overwrites the file instead of appending.
                val resumed = resume > 0 && connection.responseCode == HttpURLConnection.HTTP_PARTIAL
                if (connection.responseCode != HttpURLConnection.HTTP_OK && !resumed)
                    throw IllegalStateException("GOG download failed (HTTP ${connection.responseCode})")
                val total = if (resumed) {
                    // For a 206 reply, the Content-Range start must equal the local length, and
                    // its total becomes the expected size; for example, bytes 1000-4999/5000 gives
                    // 5000.
                    val match = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                        .matchEntire(connection.getHeaderField("Content-Range").orEmpty())
                        ?: throw IllegalStateException("Invalid GOG download range")
                    if (match.groupValues[1].toLong() != resume)
                        throw IllegalStateException("Invalid GOG download offset")
                    verifiedLength(match.groupValues[3].toLong(), integrity)
                } else verifiedLength(connection.contentLengthLong, integrity)
                connection.inputStream.use {
                    receive(it, file, total, integrity.md5, cancelled, { progress(it, total) }, if (resumed) resume else 0L)
                }
                return
            }
            throw IllegalStateException("Too many GOG download redirects")
        } catch (exception: Exception) {
            // The partial file is kept only when the failure came with cancellation and the file
            // has data, so a paused download can resume later.
            if (!cancelled() || file.length() == 0L) file.delete()
            throw exception
        } finally {
            connection?.let {
                connections -= it
                it.disconnect()
            }
        }
    }

    /**
     * Returns false without hashing when the size or md5 is missing or the length differs. Hashing
     * stops with an exception once GogLibrary.cancelled is set.
     */
    fun verifyFile(file: File, integrity: Integrity): Boolean {
        if (integrity.size <= 0 || file.length() != integrity.size || integrity.md5.isNullOrBlank()) return false
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                if (GogLibrary.cancelled) throw IllegalStateException("Download paused")
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(integrity.md5, ignoreCase = true)
    }

    /**
     * An expected value of 0 skips the length check, and a blank md5 skips the hash check.
     */
    fun receive(
        input: InputStream,
        file: File,
        expected: Long,
        md5: String?,
        cancelled: () -> Boolean,
        progress: (Long) -> Unit,
        offset: Long = 0L
    ) {
        val digest = MessageDigest.getInstance("MD5")
        try {
        var written = offset
        // When resuming, hash the bytes already on disk so the checksum covers the whole file.
        if (written > 0) {
            // The offset came from file.length() in download, so a different length now means the
            // file changed in between.
            if (file.length() != written)
                throw IllegalStateException("GOG partial file changed")
            file.inputStream().use { input ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    if (cancelled()) throw IllegalStateException("Download paused")
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
        }
            FileOutputStream(file, written > 0).use { output ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    if (cancelled()) throw IllegalStateException("Download paused")
                    val count = input.read(buffer)
                    if (count < 0) {
                        // Flushes the data to disk before the size and checksum checks run.
                        output.fd.sync()
                        break
                    }
                    if (count == 0) continue
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    written += count
                    progress(written)
                }
            }
            if (expected > 0 && written != expected)
                throw IllegalStateException("Incomplete GOG download. Please retry.")
            if (!md5.isNullOrBlank()) {
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(md5, ignoreCase = true))
                    throw IllegalStateException("GOG download checksum did not match")
            }
        } catch (exception: Exception) {
            // Uses the same keep-on-pause rule as download, so either layer leaves resumable data
            // in place.
            if (!cancelled() || file.length() == 0L) file.delete()
            throw exception
        }
    }

    /**
     * Marks an HTTP 401 from json; it is private to the object, and get is where it is caught.
     */
    private class Unauthorized : Exception()
}
