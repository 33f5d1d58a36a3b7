/*
 * Sends the stores' HTTPS requests through one lazily built OkHttp client per store and follows
 * redirects by hand, so cookies and credentials can be chosen for each hop. Each executing call is
 * recorded under its store, so stop, stopTagged and stopIfIdle can cancel calls or evict pooled
 * connections on a single background thread. json, bytes and transfer build requests and hand them
 * to request. check runs before, during and after calls, so a disabled, paused or no-longer-live
 * store, or an interrupted thread, aborts with IllegalStateException.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object StoreNetwork {
  /**
   * Created on first use in request and removed only by stop; stopIfIdle leaves the client in
   * place for reuse.
   */
  private val clients = ConcurrentHashMap<LudashiStore, OkHttpClient>()
  /**
   * request adds a call before executing it and removes it in a finally block, so a store's entry
   * can remain as an empty set.
   */
  private val calls = ConcurrentHashMap<LudashiStore, MutableSet<Call>>()
  /**
   * A single thread runs cancels and evictions in the order they were queued, off the caller's
   * thread; being a daemon, it does not keep the process alive.
   */
  private val closing = Executors.newSingleThreadExecutor { Thread(it, "ludashi-store-close").apply { isDaemon = true } }

  /**
   * Failures are logged and swallowed, so one failed close does not stop later queued work.
   */
  internal fun closeOffMain(work: () -> Unit) {
    closing.execute { runCatching(work).onFailure { Log.w("Stores", "Could not close a store connection", it) } }
  }

  fun stopIfIdle(store: LudashiStore) {
    if (calls[store].isNullOrEmpty()) clients[store]?.let { client -> closeOffMain { client.connectionPool.evictAll() } }
  }

  fun stop(store: LudashiStore) {
    // The snapshot is taken before queueing, so calls started after this point are not cancelled;
    // removing the client makes the next request build a new one.
    val pending = calls[store]?.toList().orEmpty()
    val client = clients.remove(store)
    if (pending.isNotEmpty() || client != null) closeOffMain {
      pending.forEach { runCatching(it::cancel) }
      client?.connectionPool?.evictAll()
    }
  }

  fun stopTagged(store: LudashiStore, tag: String) {
    // Compares the request's untyped tag with the given string.
    val matching = calls[store]?.filter { it.request().tag() == tag }.orEmpty()
    if (matching.isNotEmpty()) closeOffMain { matching.forEach { runCatching(it::cancel) } }
  }

  fun check(context: Context, store: LudashiStore) {
    if (!store.enabled(context) || StoreSessions.paused || !StoreSessions.live(store)) throw IllegalStateException("Store operation cancelled")
    if (Thread.currentThread().isInterrupted) throw IllegalStateException("Store operation interrupted")
  }

  fun trustedItch(url: String) = runCatching {
    val parsed = URI(url)
    parsed.scheme == "https" && (parsed.host == "itch.io" || parsed.host?.endsWith(".itch.io") == true)
  }.getOrDefault(false)

  fun <T> request(
    context: Context,
    store: LudashiStore,
    request: Request,
    block: (Response) -> T,
  ): T {
    check(context, store)
    var current = request
    // Each pass either returns the block's result or produces the next hop, so at most ten
    // requests are sent before the redirect error.
    repeat(10) {
      require(current.url.isHttps) { "Store requests require HTTPS" }
      val client = clients.computeIfAbsent(store) {
        OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
          .connectTimeout(15, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS).build()
      }
      // Attach the itch session cookies to trusted itch hosts, but never to itch's API host.
      val withCookies = if (store == LudashiStore.ITCH && current.url.host != "api.itch.io" && trustedItch(current.url.toString())) {
        // Any Cookie header from the caller is replaced, and it is dropped when no stored cookies
        // apply.
        ItchCookies.header(context, current.url).let { header ->
          current.newBuilder().removeHeader("Cookie").apply { if (header.isNotBlank()) header("Cookie", header) }.build()
        }
      } else current
      val outgoing = if (store == LudashiStore.ITCH && withCookies.url.host == "api.itch.io") {
        val key = ItchApi.key(context)
        // An Authorization header set by the caller is kept; with a blank key, none is added.
        if (key.isBlank() || withCookies.header("Authorization") != null) withCookies
        else withCookies.newBuilder().header("Authorization", "Bearer $key").build()
      } else withCookies
      val call = client.newCall(outgoing)
      // The call is registered before the second check, so a stop that arrives in between can
      // still find and cancel it.
      val activeSet = calls.computeIfAbsent(store) { ConcurrentHashMap.newKeySet() }
      activeSet += call
      val next = try {
        check(context, store)
        call.execute().use { response ->
          // Store the cookies returned by trusted itch hosts.
          if (store == LudashiStore.ITCH && withCookies.url.host != "api.itch.io" && trustedItch(withCookies.url.toString())) {
            ItchCookies.accept(context, withCookies.url, response.headers)
          }
          if (response.code in listOf(301, 302, 303, 307, 308)) {
            val location = response.header("Location") ?: error("Store returned an invalid redirect")
            val destination = outgoing.url.resolve(location) ?: error("Store returned an invalid redirect URL")
            require(destination.isHttps)
            val redirected = outgoing.newBuilder().url(destination)
            // Credentials are kept only for same-host hops; itch cookies are rebuilt for the new
            // host on the next pass.
            if (destination.host != outgoing.url.host) redirected.removeHeader("Authorization").removeHeader("Cookie").removeHeader("x-amzn-token")
            // 303 always becomes GET, as do 301 and 302 after a POST; 307 and 308 keep the method
            // and body.
            if (response.code == 303 || (response.code in listOf(301, 302) && outgoing.method == "POST")) redirected.get()
            redirected.build()
          } else {
            if (!response.isSuccessful) error("${store.title} request failed (HTTP ${response.code})")
            // Returns from request inside use, so the response closes after block finishes and
            // block must read the body before returning.
            return block(response)
          }
        }
      } finally {
        activeSet -= call
      }
      check(context, store)
      current = next
    }
    error("Too many store redirects")
  }

  fun json(
    context: Context,
    store: LudashiStore,
    url: String,
    body: JSONObject? = null,
    headers: Map<String, String> = emptyMap(),
  ): JSONObject {
    val request = Request.Builder().url(url).header("User-Agent", "Ludashi/5.0")
    headers.forEach { (name, value) -> request.header(name, value) }
    body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
    return request(context, store, request.build()) { response ->
      JSONObject(response.body?.string() ?: error("Empty store response"))
    }
  }

  /**
   * With the default 64 MiB cap, 60 MiB already buffered plus a 5 MiB read fails before writing,
   * so the buffer never exceeds max.
   */
  fun bytes(context: Context, store: LudashiStore, url: String, max: Int = 64 * 1024 * 1024): ByteArray =
    request(context, store, Request.Builder().url(url).build()) { response ->
      val output = ByteArrayOutputStream()
      response.body!!.byteStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
          check(context, store); val count = input.read(buffer); if (count < 0) break
          if (output.size().toLong() + count > max) error("Store metadata is too large")
          output.write(buffer, 0, count)
        }
      }
      output.toByteArray()
    }

  fun transfer(
    context: Context,
    store: LudashiStore,
    url: String,
    destination: File,
    expected: Long = -1L,
    archiveValidated: Boolean = false,
    progress: (Long) -> Unit,
  ) {
    val bytesPerSecond = StoreDownloadPreferences.limit(context, store.id)
    var lastError: Exception? = null
    repeat(3) {
      check(context, store)
      try {
        request(context, store, Request.Builder().url(url).header("Accept-Encoding", "identity").build()) { response ->
          val responseLength = response.body?.contentLength()?.takeIf { it >= 0L } ?: -1L
          // For example, a manifest of 1000 bytes and a header of 900 fails before anything is
          // written.
          if (expected >= 0L && responseLength >= 0L && expected != responseLength) error("Store download length does not match its manifest")
          // The manifest length is preferred; with neither length known, only archiveValidated
          // lets the download proceed unchecked.
          val target = if (expected >= 0L) expected else responseLength
          if (target < 0L && !archiveValidated) error("Download has no verifiable length")
          destination.parentFile?.mkdirs()
          var written = 0L; val pacer = TransferPacer(bytesPerSecond)
          response.body!!.byteStream().use { input -> FileOutputStream(destination).use { output ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
              check(context, store); val count = input.read(buffer); if (count < 0) break
              output.write(buffer, 0, count); written += count; pacer.pace(written) { check(context, store) }; progress(written)
            }
            // Forces the data to disk before the length check and the return.
            output.fd.sync()
          } }
          if (target >= 0L && written != target) error("Incomplete store download")
        }
        return
      } catch (error: Exception) {
        lastError = error
        // A failed attempt never leaves a partial file, and check stops the retries once the store
        // is cancelled.
        destination.delete()
        check(context, store)
      }
    }
    // Rethrows the last attempt's failure.
    throw lastError ?: IllegalStateException("Store download failed")
  }
}
