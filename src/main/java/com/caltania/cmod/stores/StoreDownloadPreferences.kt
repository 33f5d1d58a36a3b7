/*
 * Keeps per-store download settings (language, limit, folder) in one private SharedPreferences
 * file, with every key prefixed by the store name. It also maps store language names to short
 * codes and picks an installer for a locale. setFolder refuses changes while StoreSessions is
 * paused or the store reports a busy state, which busy reads from GogLibrary for "gog" and from
 * StoreSessions for other stores.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import com.caltania.cmod.gog.GogLibrary
import com.caltania.cmod.gog.GogState
import java.io.File
import java.util.Locale
import org.json.JSONObject

internal object StoreDownloadPreferences {
    private fun prefs(context: Context) = context.getSharedPreferences("store-download-options", Context.MODE_PRIVATE)

    /**
     * "app" is the default and means the locale follows the app rather than a fixed tag.
     */
    fun language(context: Context, store: String): String =
        (prefs(context).getString("$store-language", "app") ?: "app")

    /**
     * For "app", tries the app's chosen locales, then the device configuration, then English; any
     * other value is parsed as a language tag.
     */
    fun locale(context: Context, store: String): Locale {
        val value = language(context, store)
        return if (value == "app")
            AppCompatDelegate.getApplicationLocales()[0]
                ?: context.resources.configuration.locales[0]
                ?: Locale.ENGLISH
        else Locale.forLanguageTag(value)
    }

    fun setLanguage(context: Context, store: String, value: String) {
        prefs(context).edit().putString("$store-language", value).apply()
    }

    /**
     * 0 is returned when nothing is stored; negative values are clamped to 0 on both read and
     * write.
     */
    fun limit(context: Context, store: String): Long =
        prefs(context).getLong("$store-limit", 0L).coerceAtLeast(0L)

    fun setLimit(context: Context, store: String, value: Long) {
        prefs(context).edit().putLong("$store-limit", value.coerceAtLeast(0L)).apply()
    }

    /**
     * Without a stored folder, GOG uses "gog-downloads" and other stores "store-downloads/<store>"
     * under the app's files directory.
     */
    fun folder(context: Context, store: String): File =
        prefs(context).getString("$store-folder", null)?.let(::File)
            ?: File(context.filesDir, if (store == "gog") "gog-downloads" else "store-downloads/$store")

    fun setFolder(context: Context, store: String, folder: File?) {
        // Throws IllegalStateException with this message while a download or session is active.
        check(!StoreSessions.paused && !busy(store)) { "Finish the download and exit the game first" }
        if (folder != null) {
            folder.isDirectory || folder.mkdirs() || error("Could not create the download directory")
            // Writability is checked by creating and deleting a temporary file in the folder.
            File.createTempFile("ludashi-", ".tmp", folder).delete() || error("The download directory is not writable")
        }
        // A null folder removes the stored path, so folder() falls back to its default; otherwise
        // the canonical path is saved.
        prefs(context).edit().putString("$store-folder", folder?.canonicalPath).apply()
    }

    fun busy(store: String): Boolean = if (store == "gog") GogLibrary.state.value.busy
        else LudashiStore.find(store)?.let { StoreSessions.state(it).value.busy } == true

    /**
     * Lowercases, turns '_' into '-', trims, then maps known names; for example "PT_BR" becomes
     * "pt-br", and unknown values such as "dutch" pass through normalized.
     */
    fun languageCode(value: String): String = when (value.lowercase(Locale.ROOT).replace('_', '-').trim()) {
        "english" -> "en"
        "french" -> "fr"
        "german" -> "de"
        "spanish" -> "es"
        "italian" -> "it"
        "brazilian", "br", "pt-br", "portuguese (brazil)", "portuguese-brazilian" -> "pt-br"
        "portuguese" -> "pt"
        "russian" -> "ru"
        "chinese", "simplified chinese", "zh-cn" -> "zh-cn"
        "traditional chinese", "zh-tw" -> "zh-tw"
        "korean" -> "ko"
        "japanese" -> "ja"
        "polish" -> "pl"
        else -> value.lowercase(Locale.ROOT).replace('_', '-').trim()
    }

    /**
     * Prefers the full locale tag, then its language, then English, then index 0. For pt-BR with
     * installers ["English", "Brazilian"], codes are ["en", "pt-br"] and "pt-br" matches, giving
     * 1. An empty list also returns 0.
     */
    fun installerIndex(installers: List<JSONObject>, locale: Locale): Int {
        val exact = languageCode(locale.toLanguageTag())
        val language = languageCode(locale.language)
        val codes = installers.map { languageCode(it.optString("language")) }
        return codes.indexOf(exact).takeIf { it >= 0 }
            ?: codes.indexOf(language).takeIf { it >= 0 }
            ?: codes.indexOf("en").takeIf { it >= 0 }
            ?: 0
    }
}
