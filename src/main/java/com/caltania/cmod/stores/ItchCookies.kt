/*
 * Keeps itch.io session cookies in the store's vault entry and turns them into Cookie header
 * values. Reading prefers a structured cookies array and falls back to a semicolon-separated
 * cookie string. accept merges response cookies into that array and saves it, so later header
 * calls include them. Headers are built only for URLs that StoreNetwork.trustedItch accepts.
 */
package com.caltania.cmod.stores

import android.content.Context
import okhttp3.Cookie
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

object ItchCookies {
    private fun read(context: Context): List<Cookie> {
        val session = StoreVault.load(context, LudashiStore.ITCH) ?: return emptyList()
        // The stored array wins over the raw string, and entries that fail to parse are dropped
        // silently.
        session.optJSONArray("cookies")?.let { entries ->
            return (0 until entries.length()).mapNotNull { index ->
                val item = entries.optJSONObject(index) ?: return@mapNotNull null
                runCatching {
                    Cookie.parse(item.getString("origin").toHttpUrl(), item.getString("cookie"))
                }.getOrNull()
            }
        }
        // A raw string like "a=1; b=" yields only a, built as a secure itch.io cookie on path /.
        return session.optString("cookie").split(';').mapNotNull { pair ->
            val name = pair.substringBefore('=').trim()
            val value = pair.substringAfter('=', "").trim()
            if (name.isBlank() || value.isBlank()) return@mapNotNull null
            runCatching {
                Cookie.Builder().name(name).value(value).domain("itch.io").path("/").secure().build()
            }.getOrNull()
        }
    }

    fun headerFor(cookies: List<Cookie>, url: HttpUrl, now: Long = System.currentTimeMillis()): String {
        if (!StoreNetwork.trustedItch(url.toString())) return ""
        // Only unexpired cookies whose domain, path and scheme match the URL are joined as
        // name=value pairs.
        return cookies.filter { cookie ->
            cookie.expiresAt > now && cookie.matches(url)
        }.joinToString(separator = "; ") { "${it.name}=${it.value}" }
    }

    fun header(context: Context, url: HttpUrl): String = headerFor(read(context), url)

    @Synchronized
    fun accept(context: Context, url: HttpUrl, headers: Headers) {
        val session = StoreVault.load(context, LudashiStore.ITCH) ?: return
        val fresh = Cookie.parseAll(url, headers).filter { cookie ->
            cookie.domain == "itch.io" || cookie.domain.endsWith(".itch.io")
        }
        if (fresh.isEmpty()) return
        // Keyed by domain, path and name, so a fresh cookie replaces a stored one with the same
        // key.
        val merged = read(context).associateBy { "${it.domain}|${it.path}|${it.name}" }
            .toMutableMap()
        fresh.forEach { merged["${it.domain}|${it.path}|${it.name}"] = it }
        val entries = JSONArray()
        // Expired cookies are pruned before saving, including deletions sent with a past expiry.
        merged.values
            .filter { it.expiresAt > System.currentTimeMillis() }
            .forEach { cookie ->
                entries.put(JSONObject().put("origin", "https://${cookie.domain}").put("cookie", cookie.toString()))
            }
        session.put("cookies", entries)
        StoreVault.save(context, LudashiStore.ITCH, session)
    }
}
