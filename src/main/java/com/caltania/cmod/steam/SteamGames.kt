/*
 * Finds, caches, creates and removes the desktop shortcuts that link Steam library entries to
 * containers, using per-app JSON records under the app's files directory for game metadata.
 * shortcut() scans each container's desktop directory for a line steamAppId=<id>, trying the
 * container linked in settings first, and caches the hit by files path and id. changed() clears
 * that cache and bumps a Compose state counter that shortcut() reads, so observers recompute.
 * draft() writes a placeholder shortcut for a game. uninstall() deletes the install directory, the
 * record and the shortcuts only after ContainerSessionGate.edit succeeds for every affected
 * container.
 */
package com.caltania.cmod.steam

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import com.caltania.cmod.container.Container
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.core.ContainerSessionGate
import java.io.File
import java.nio.file.Files
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object SteamGames {
    private val revision = mutableIntStateOf(0)
    /**
     * A cached entry is reused only while the shortcut file's timestamp and length and the
     * container config's timestamp still equal these recorded values.
     */
    private data class CachedShortcut(val shortcut: Shortcut, val modified: Long, val length: Long, val containerModified: Long)
    private val shortcutCache = mutableMapOf<String, CachedShortcut>()
    /**
     * Last known container id and file per cache key, so a rescan can read that one file instead
     * of listing the whole desktop directory.
     */
    private val shortcutLocations = mutableMapOf<String, Pair<Int, File>>()
    val version: Int get() = revision.intValue

    @JvmStatic fun displayName(shortcut: Shortcut): String =
        cleanTitle(shortcut.name, shortcut.getExtra("steamAppId"))

    fun cleanTitle(title: String, id: String): String {
        // A trailing " [id]" is stripped only for a numeric id: "Foo [440]" with id "440" gives
        // "Foo", while id "abc" leaves the title unchanged.
        return if (id.toIntOrNull() != null) title.removeSuffix(" [$id]") else title
    }

    /**
     * A null path, a file without a steamAppId= line, or any read error all fall back to the given
     * title.
     */
    @JvmStatic fun launchTitle(context: Context, path: String?, title: String): String = runCatching {
        cleanTitle(title, File(path ?: return@runCatching title).readLines().firstOrNull { it.startsWith("steamAppId=") }?.substringAfter('=')
            ?: return@runCatching title)
    }.getOrDefault(title)

    @Synchronized fun changed() { shortcutCache.clear(); revision.intValue++ }
    fun info(context: Context, id: Int) = JSONObject(File(context.filesDir, "steam-library/$id.json").readText())
    fun directory(context: Context, id: Int) = SteamStorage.directory(context, info(context, id))

    @Synchronized fun shortcut(context: Context, id: Int): Shortcut? {
        // Read the revision so snapshot observers are notified when the library changes
        revision.intValue
        val cacheKey = "${context.filesDir.path}:$id"
        val linkedContainer = context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).getInt("steam-container-$id", -1)
        // A cached shortcut in a container other than the linked one is ignored, so a newly linked
        // container is searched first.
        shortcutCache[cacheKey]?.takeIf { linkedContainer < 0 || it.shortcut.container.id == linkedContainer }?.let {
            val file = it.shortcut.file
            if (file.isFile && file.lastModified() == it.modified && file.length() == it.length &&
                it.shortcut.container.configFile.lastModified() == it.containerModified) return it.shortcut
        }
        // The linked container gets key 0 and the others key 1. With no link (-1), every key is 1
        // and the stable sort keeps the manager's order.
        val containers = ContainerManager(context).containers.sortedBy { if (it.id == linkedContainer) 0 else 1 }
        containers.forEach { container ->
            val candidate = shortcutLocations[cacheKey]?.takeIf { it.first == container.id && it.second.isFile }?.second
            val files = candidate?.let { listOf(it) } ?: container.desktopDir.listFiles().orEmpty().filter { it.extension == "desktop" }
            val file = files.firstOrNull {
                // The trimmed line must match exactly, so steamAppId=44 does not match id 440.
                // Files that cannot be read count as non-matches.
                runCatching { it.useLines { lines -> lines.any { line -> line.trim() == "steamAppId=$id" } } }.getOrDefault(false)
            }
            if (file != null) return Shortcut(container, file).also {
                shortcutLocations[cacheKey] = container.id to file
                shortcutCache[cacheKey] = CachedShortcut(it, file.lastModified(), file.length(), container.configFile.lastModified())
            }
        }
        // When no shortcut is found, the stale entries are dropped so the next call starts with a
        // full rescan.
        shortcutCache.remove(cacheKey); shortcutLocations.remove(cacheKey)
        return null
    }
    fun configured(context: Context, id: Int) = shortcut(context, id)?.getExtra("steamConfigured") == "1"

    fun draft(context: Context, id: Int, container: Container): Shortcut {
        container.desktopDir.mkdirs()
        // Characters other than letters, digits, space, dot, underscore and hyphen become "_". The
        // result is capped at 100 characters, and a blank result becomes "Steam".
        val name = info(context, id).optJSONObject("common")?.optString("name").orEmpty().replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").take(100)
            .ifBlank { "Steam" }
        // The plain name is kept if no file has it yet or if that file already belongs to this id;
        // otherwise " [id]" is added to avoid overwriting another game's shortcut.
        val file = File(container.desktopDir, "$name.desktop").let { preferred ->
            if (!preferred.exists() || Shortcut(container, preferred).getExtra("steamAppId") == id.toString()) preferred
            else File(container.desktopDir, "$name [$id].desktop")
        }
        // An existing file is reused untouched, so calling this again does not reset a configured
        // shortcut.
        if (!file.exists()) file.writeText("[Desktop Entry]\nName=Steam-$id\nExec=wine C:\\\\unconfigured.exe\nType=Application\n\n[Extra Data]\nsteamAppId=$id\n")
        return Shortcut(container, file)
    }

    fun uninstall(context: Context, id: Int) {
        check(!SteamSession.gameActive && !SteamSession.downloading) { "Close Steam games and pause downloads before uninstalling" }
        val shortcuts = ContainerManager(context).loadShortcuts().filter { it.getExtra("steamAppId") == "$id" }
        val edited = mutableListOf<Int>()
        try {
            // edited holds only the containers whose gate succeeded, so finally releases exactly
            // those even if a later check throws.
            shortcuts.map { it.container }.distinctBy { it.id }.forEach { container ->
                check(ContainerSessionGate.edit(container.id)) { "Exit the container before uninstalling" }
                edited += container.id
            }
            val installDir = directory(context, id)
            File(context.filesDir, "steam-library").listFiles().orEmpty().forEach { other ->
                val appId = other.nameWithoutExtension.toIntOrNull() ?: return@forEach
                if (appId == id || other.extension != "json") return@forEach
                // A record whose directory cannot be resolved is treated as not shared.
                check(runCatching { directory(context, appId) != installDir }.getOrDefault(true)) {
                    "Another installed Steam game shares this directory; uninstall the shared installation manually"
                }
            }
            val root = SteamStorage.installationRoot(context, info(context, id)).toPath()
            // Deletion must stay strictly inside the installation root and never remove the root
            // itself.
            check(installDir.toPath().startsWith(root) && installDir.toPath() != root) { "Invalid Steam installation directory" }
            // Reverse path order deletes children before their parents, because Files.delete fails
            // on a non-empty directory.
            if (installDir.exists()) Files.walk(installDir.toPath()).use { stream -> stream.sorted(reverseOrder()).forEach { Files.delete(it) } }
            check(File(context.filesDir, "steam-library/$id.json").delete()) { "Could not remove Steam installation record" }
            context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).edit().remove("pending-root-$id").apply()
            // Shortcuts are deleted last, after the files and the record are gone.
            shortcuts.forEach { check(it.file.delete()) { "Could not remove game shortcut" } }
        } finally {
            edited.forEach(ContainerSessionGate::edited)
        }
    }
}
