/*
 * Signs in to itch.io with a browser cookie, scrapes the account's purchases and its "Ludashi"
 * collections, and resolves upload lists and download URLs, handing off to ItchApi whenever
 * ItchApi.key is non-blank. Every page fetch goes through html, which sends either a candidate
 * cookie or the one StoreVault holds, so capture must have stored a session before library,
 * uploads or file can work. The parsers (parseOwned, parseUploads, csrf, signedIn) take HTML
 * strings and touch no network. Downloads take two token-guarded POSTs: downloadPage gets a
 * per-game download page, then file posts again from that page for the final file URL.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.net.Uri
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup
import java.net.URI
import kotlin.math.pow
import kotlin.text.RegexOption

object ItchConnector {
  private val store = LudashiStore.ITCH

  /**
   * next is null when the page holds no trusted link to the following page number.
   */
  data class Page(val games: List<StoreGame>, val next: String?)

  /**
   * Throws IllegalArgumentException from require on bad input; parseOwned relies on that, through
   * runCatching, to filter out links that are not game pages. The result is rebuilt from host and
   * one path segment only, so any query or fragment is dropped.
   */
  fun gameUrl(url: String): String {
    val uri = URI(url)
    require(uri.scheme == "https" && uri.host?.endsWith(".itch.io") == true && uri.userInfo == null) { "Enter an HTTPS itch.io game URL" }
    val parts = uri.path.trim(*charArrayOf()).split(*charArrayOf())
    require(parts.size == 1 && parts[0].matches(Regex(""))) { "Enter the game's main page URL" }
    return "https://${uri.host}/${parts[0]}"
  }

  /**
   * Fails through require unless StoreNetwork.trustedItch accepts the URL. The cookie comes from
   * candidate first, then the stored session, else an error. A non-null form turns the request
   * into a POST, otherwise it stays a GET. Referer is the URL itself and Origin is its host.
   */
  private fun html(context: Context, url: String, form: Map<String, String>? = null, candidate: String? = null): String {
    require(StoreNetwork.trustedItch(url))
    val cookie = candidate ?: StoreVault.load(context, store)?.optString("cookie") ?: error("Sign in to itch.io first")
    val request = Request.Builder()
      .url(url)
      .header("Cookie", cookie)
      .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/128.0.0.0 Safari/537.36")
      .header("Referer", url)
      .header("Origin", "https://${URI(url).host}")
    if (form != null) {
      request.post(FormBody.Builder().apply { form.forEach { (key, value) -> add(key, value) } }.build())
    }
    return StoreNetwork.request(context, store, request.build()) {
      it.body?.string() ?: error("Empty itch.io response")
    }
  }

  /**
   * Reads the meta tag's value attribute, falls back to content, and throws if both are blank or
   * the tag is absent.
   */
  fun csrf(html: String): String =
    Jsoup.parse(html).selectFirst("meta[name=csrf_token]")
      ?.let { it.attr("value").ifBlank { it.attr("content") } }
      ?.takeIf(String::isNotBlank)
      ?: error("itch.io did not provide a session token. Sign in again.")

  /**
   * Looks for the page script that assigns an I.current_user object.
   */
  fun signedIn(html: String): Boolean = Regex("""I\.current_user\s*=\s*\{""").containsMatchIn(html)

  /**
   * Stores the candidate cookie, with its hash as a placeholder account, then tests it against
   * my-purchases. Any exception restores the previous session, or clears it if there was none, and
   * rethrows. A page without a signed-in user also rolls back and returns false.
   */
  fun capture(context: Context, cookie: String): Boolean {
    require(cookie.split(*charArrayOf()).any { it.trim().startsWith("itchio=") && it.substringAfter('=').isNotBlank() })
    val previous = StoreVault.load(context, store)
    try {
      StoreVault.save(context, store, JSONObject().put("cookie", cookie).put("account", storeHash(cookie)))
      val page = html(context, "https://itch.io/my-purchases", candidate = cookie)
      if (signedIn(page)) {
        val account = Jsoup.parse(page).select(".user_panel_widget a[href]")
          .firstOrNull { link -> runCatching { URI(link.attr("href")).run { host?.endsWith(".itch.io") == true && path.trim(*charArrayOf()).isEmpty() } }.getOrDefault(false) }
          ?.attr("href")
        // Reloads the stored entry instead of reusing the earlier object and fails if it vanished
        // meanwhile. account becomes the user-panel link whose path is empty, meaning a profile
        // subdomain root, or the cookie hash if no such link exists.
        StoreVault.save(context, store, (StoreVault.load(context, store) ?: error("itch.io session was cancelled"))
          .put("account", account ?: storeHash(cookie)))
        return true
      }
    } catch (e: Throwable) {
      if (previous != null) StoreVault.save(context, store, previous) else StoreVault.clear(context, store)
      throw e
    }
    // The cookie did not sign in, so the previous session is put back
    if (previous != null) StoreVault.save(context, store, previous) else StoreVault.clear(context, store)
    return false
  }

  /**
   * Games are keyed by normalized URL, so duplicate cards collapse. A later card replaces the
   * entry but keeps the first one's position. A card is skipped if no link passes gameUrl or its
   * title and link text are both blank. For the cover, data-lazy_src is preferred, then data-src,
   * then src.
   */
  fun parseOwned(html: String, url: String): Page {
    val document = Jsoup.parse(html, url)
    val games = linkedMapOf<String, StoreGame>()
    for (card in document.select(".game_cell, .game_row[data-game_id], .purchase_row[data-game_id]")) {
      val link = card.select(".game_title a[href], .title[href], a[href]")
        .firstOrNull { runCatching { gameUrl(it.absUrl("href")) }.isSuccess } ?: continue
      val href = runCatching { gameUrl(link.absUrl("href")) }.getOrNull() ?: continue
      val title = card.selectFirst(".game_title, .title")?.text().orEmpty().ifBlank { link.text() }
      if (title.isNotBlank()) {
        val cover = card.selectFirst("img")?.let { it.attr("data-lazy_src").ifBlank { it.attr("data-src") }.ifBlank { it.attr("src") } }.orEmpty()
        games[href] = StoreGame(store, href, title, normalizeImage(cover))
      }
    }
    // A URL without a numeric page counts as page 1. For ?page=2 the next link must be a trusted
    // URL on the same path with page=3.
    val currentPage = Uri.parse(url).getQueryParameter("page")?.toIntOrNull() ?: 1
    val next = document.select("a[href]").mapNotNull { anchor ->
      val href = anchor.absUrl("href")
      if (!StoreNetwork.trustedItch(href)) return@mapNotNull null
      val page = Uri.parse(href).getQueryParameter("page")?.toIntOrNull()
      href.takeIf { URI(href).path == URI(url).path && page == currentPage + 1 }
    }.firstOrNull()
    return Page(games.values.toList(), next)
  }

  fun library(context: Context): List<StoreGame> {
    if (ItchApi.key(context).isNotBlank()) return ItchApi.library(context)
    val games = linkedMapOf<String, StoreGame>()
    fun readPages(start: String) {
      var next: String? = start
      val visited = linkedSetOf<String>()
      while (next != null) {
        // Fails if a page URL repeats within one chain or the chain passes 10,000 pages, which
        // stops link cycles.
        check(visited.add(next) && visited.size <= 10_000) { "itch.io library repeated a page" }
        val html = html(context, next)
        if (!signedIn(html)) error("Your itch.io session expired. Sign in again.")
        val parsed = parseOwned(html, next)
        parsed.games.forEach { games[it.id] = it }
        next = parsed.next
      }
    }
    readPages("https://itch.io/my-purchases")
    val collectionsHtml = html(context, "https://itch.io/my-collections")
    val urls = Jsoup.parse(collectionsHtml, "https://itch.io").select("a[href]")
      .filter { it.text().equals("Ludashi", true) }
      .map { it.absUrl("href") }
      .filter { it.startsWith("https://itch.io/c/") }
      .distinct()
    urls.forEach(::readPages)
    return games.values.toList()
  }

  fun information(context: Context, url: String): JSONObject {
    val html = html(context, gameUrl(url))
    val document = Jsoup.parse(html)
    return JSONObject()
      .put("description", document.selectFirst(".formatted_description")?.text().orEmpty())
      .put("developer", URI(url).host.substringBefore(".itch.io"))
  }

  fun uploads(context: Context, game: StoreGame): List<StoreUpload> {
    if (ItchApi.key(context).isNotBlank()) return ItchApi.uploads(context, game)
    return parseUploads(html(context, downloadPage(context, game.id)))
  }

  /**
   * Only elements whose upload id is a positive number count. The container is the nearest .upload
   * ancestor, else the parent. An upload is kept if it has a Windows icon or title, or no Linux,
   * Apple or Android icon, and its lowercased name ends with a listed suffix. Duplicate ids keep
   * the first.
   */
  fun parseUploads(html: String): List<StoreUpload> =
    Jsoup.parse(html).select("[data-upload_id]").mapNotNull { element ->
      val id = element.attr("data-upload_id").takeIf { (it.toLongOrNull() ?: 0L) > 0L } ?: return@mapNotNull null
      val container = element.closest(".upload") ?: element.parent() ?: return@mapNotNull null
      val name = sequenceOf(".upload_name strong.name", ".upload_name strong", ".upload_name .name", ".upload_name")
        .mapNotNull { container.selectFirst(it)?.text()?.trim()?.takeIf(String::isNotBlank) }
        .firstOrNull()
        .orEmpty()
      if (name.isBlank()) return@mapNotNull null
      val windows = container.select(".icon-windows8, .icon-windows").isNotEmpty() ||
        container.select("[title]").any { it.attr("title").contains("Windows", true) }
      val other = container.select(".icon-tux, .icon-apple, .icon-android").isNotEmpty()
      val allowed = (windows || !other) && name.lowercase().let { lower ->
        listOf("", "", "", "", "", "").any(lower::endsWith)
      }
      if (!allowed) return@mapNotNull null
      val sizeText = container.selectFirst(".file_size")?.text().orEmpty()
      StoreUpload(id, name, size(sizeText), JSONObject().put("label", sizeText))
    }.distinctBy(StoreUpload::id)

  /**
   * Multiplies the number by 1024 raised to the unit's position in the list, e.g. 1.5 at position
   * 2 gives 1,572,864. Text that does not match gives 0.
   */
  private fun size(text: String): Long {
    val match = Regex("", RegexOption.IGNORE_CASE).find(text) ?: return 0L
    val unit = listOf("", "", "", "", "").indexOf(match.groupValues[2].uppercase())
    return (match.groupValues[1].toDouble() * 1024.0.pow(unit)).toLong()
  }

  /**
   * Takes a CSRF token from the game page and posts it to download_url. The url in the JSON reply
   * must pass trustedItch, or check throws.
   */
  private fun downloadPage(context: Context, game: String): String {
    val gamePage = gameUrl(game)
    val token = csrf(html(context, gamePage))
    val response = JSONObject(html(context, "$gamePage/download_url", mapOf("" to token)))
    val url = response.optString("url")
    check(StoreNetwork.trustedItch(url)) { "itch.io did not grant access to this download. Check ownership and sign in again." }
    return url
  }

  fun file(context: Context, game: StoreGame, upload: StoreUpload): String {
    if (ItchApi.key(context).isNotBlank()) return ItchApi.download(game, upload)
    val token = csrf(html(context, downloadPage(context, game.id)))
    val response = JSONObject(html(context, "${gameUrl(game.id)}/file/${upload.id}?source=game_download&after_download_lightbox=1&as_props=1", mapOf("" to token)))
    return response.optString("url").also { check(it.startsWith("https://")) { "itch.io did not provide a download URL" } }
  }

  private fun normalizeImage(url: String): String =
    url.let { if (it.startsWith("//")) "https:$it" else it }.let { if (it.startsWith("https://")) it else "" }
}
