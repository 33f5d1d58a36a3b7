/*
 * Lists the on-disk locations the app manages (caches, components, drivers, containers, store game
 * installs, unfinished downloads, logs and save backups), measures them through StorageScanner and
 * removes a chosen one. targets rebuilds the candidate list from disk and records on every call.
 * scan measures that list and keeps the result in cached. remove lists the targets again, matches
 * the requested entry against them and then acts according to the target's source string. Store
 * game installs go to their store's uninstall; every other removal runs between
 * ContainerSessionGate.maintain and maintained. Both successful removal paths reset cached so that
 * the next reader rescans.
 */
package com.caltania.cmod.storage

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.SettingsFragment
import com.caltania.cmod.components.ComponentDownloads
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.contents.AdrenotoolsManager
import com.caltania.cmod.contents.ContentProfile
import com.caltania.cmod.contents.ContentsManager
import com.caltania.cmod.contents.Downloader
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.core.FileUtils
import com.caltania.cmod.core.ProtonPackageManager
import com.caltania.cmod.core.WineRuntimeGuard
import com.caltania.cmod.gog.GogGame
import com.caltania.cmod.gog.GogLibrary
import com.caltania.cmod.steam.SteamGames
import com.caltania.cmod.steam.SteamNativeCloud
import com.caltania.cmod.steam.SteamSession
import com.caltania.cmod.steam.SteamStorage
import com.caltania.cmod.stores.LudashiStore
import com.caltania.cmod.stores.StoreDownloadPreferences
import com.caltania.cmod.stores.StoreGame
import com.caltania.cmod.stores.StoreInstalls
import com.caltania.cmod.stores.StoreSessions
import com.caltania.cmod.ui.uiStr
import org.json.JSONObject
import java.io.File
import java.nio.file.Files

object StorageRepository {
    @Volatile var cached: StorageSnapshot? = null

    /**
     * Missing, unreadable or malformed files give null instead of throwing, so one bad record only
     * drops its own entry.
     */
    private fun json(file: File): JSONObject? = runCatching { JSONObject(file.readText()) }.getOrNull()
    /**
     * Only regular .json files directly inside root are returned; a missing or unlistable root
     * gives an empty list.
     */
    private fun records(root: File) = root.listFiles()?.filter { it.isFile && it.extension == "json" }.orEmpty()

    /**
     * True while any container session, download, cloud sync or store session is active; remove
     * refuses to run in that case.
     */
    fun busy(): Boolean = ContainerSessionGate.anyBusy() || SteamSession.downloading ||
            ComponentDownloads.busy || Downloader.isBusy() || SteamNativeCloud.busy ||
            GogLibrary.state.value.busy || StoreSessions.state(LudashiStore.ITCH).value.busy

    /**
     * Returns the internal cache, the code cache and every mounted external cache directory; null
     * entries are dropped, and directories with the same canonical path are listed once.
     */
    fun caches(context: Context): List<File> = (listOf(context.cacheDir, context.codeCacheDir) +
        context.externalCacheDirs.filterNotNull())
            .distinctBy { it.canonicalPath }

    /**
     * Targets are collected in a fixed order: caches, components, containers, store games,
     * downloads, logs and backups. Each target file is stored in canonical form.
     */
    private fun targets(context: Context): List<StorageTarget> {
        val files = context.filesDir
        val result = mutableListOf<StorageTarget>()
        // Symbolic links are skipped so that nothing outside the listed location is measured or removed.
        fun node(
            file: File,
            category: StorageCategory,
            label: String,
            source: String = "",
            id: String = "",
            removable: Boolean = false,
            image: String = "",
        ) {
            // Paths that do not exist are skipped, so every target existed when the list was
            // built.
            if (file.exists() && !Files.isSymbolicLink(file.toPath())) {
                result += StorageTarget(file.canonicalFile, category, label, source, id, removable, image)
            }
        }

        caches(context).forEach {
            // Cache targets use the source "cache". remove empties such a folder but keeps the
            // folder itself.
            node(it, StorageCategory.CACHE, it.name, "cache", removable = true)
        }

        val manager = ContentsManager(context)
        manager.syncContents()
        ContentProfile.ContentType.values().forEach { type ->
            manager.getInstalledProfiles(type).forEach {
                // The label reads like "type · version". The id is the entry name, which remove
                // uses to look up the profile again.
                node(
                    ContentsManager.getInstallDir(context, it),
                    StorageCategory.COMPONENTS,
                    "$type · ${it.verName}",
                    "component",
                    ContentsManager.getEntryName(it),
                    removable = true,
                )
            }
        }
        ProtonPackageManager.getInstalledIdentifiers(context).forEach {
            node(
                ProtonPackageManager.getInstallDir(context, it),
                StorageCategory.COMPONENTS,
                it,
                "proton",
                it,
                removable = true,
            )
        }
        // A driver folder is listed only when it contains meta.json. Its label falls back to the
        // folder name when the name field is missing or blank.
        File(files, "contents/adrenotools").listFiles().orEmpty()
            .filter { it.isDirectory && File(it, "meta.json").isFile }
            .forEach {
                val name = json(File(it, "meta.json"))?.optString("name").orEmpty().ifBlank { it.name }
                node(it, StorageCategory.COMPONENTS, name, "driver", it.name, removable = true)
            }
        // Folders whose names start with a dot are skipped.
        File(files, "opengl-bundled-v1").listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .forEach {
                node(it, StorageCategory.COMPONENTS, it.name, "bundled-gl", it.name, removable = true)
            }

        val containers = ContainerManager(context).containers
        containers.forEach {
            node(
                it.rootDir,
                StorageCategory.CONTAINERS,
                it.name,
                "container",
                it.id.toString(),
                removable = true,
            )
        }

        // The whole Steam common folder is shown under downloads, and it is not removable.
        node(File(files, "steam-library/common"), StorageCategory.DOWNLOADS, "Steam")
        // Each record is named after its numeric app id. Records with a non-numeric name or
        // unreadable JSON are skipped.
        records(File(files, "steam-library")).forEach { file ->
            val id = file.nameWithoutExtension.toIntOrNull() ?: return@forEach
            val entry = json(file) ?: return@forEach
            // Any failure in this block, including the require below, drops only this game.
            runCatching {
                val directory = SteamStorage.directory(context, entry)
                val root = SteamStorage.installationRoot(context, entry)
                // The install directory must be a direct child of the installation root and not
                // the root itself. With root /x/common, /x/common/Game passes, while /x/common/a/b
                // and /x/common both fail.
                require(
                    directory.toPath().startsWith(root.toPath()) &&
                        directory != root && directory.parentFile == root,
                )
                val name = entry.optJSONObject("common")?.optString("name").orEmpty()
                    .ifBlank { directory.name }
                val image = "https://shared.steamstatic.com/store_item_assets/steam/apps/$id/header.jpg"
                node(directory, StorageCategory.GAMES, name, "steam", "$id", true, image)
            }
        }
        // Keys of the form pending-root-<id> hold the folder of an unfinished Steam download.
        val steamPreferences = context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
        steamPreferences.all.filterKeys { it.startsWith("pending-root-") }
            .forEach { (key, saved) ->
                val id = key.removePrefix("pending-root-").toIntOrNull() ?: return@forEach
                // Once the install record exists, the game is already listed above, so the pending
                // entry is skipped.
                if (File(files, "steam-library/$id.json").exists()) return@forEach
                // The name comes from the saved pending name, or from the active session when it
                // is downloading this id; with neither, the entry is skipped.
                val name = steamPreferences.getString("pending-name-$id", null)
                    ?: SteamSession.downloadName.takeIf {
                        SteamSession.downloadId == id
                    } ?: return@forEach
                val root = (saved as? String)?.let { File(it).canonicalFile } ?: return@forEach
                val target = File(root, name)
                // The name must resolve to a direct child of the saved root. A name such as "a/b"
                // resolves to a parent of root/a and is skipped.
                if (target.canonicalFile.parentFile != root) return@forEach
                node(target, StorageCategory.DOWNLOADS, name, "steam-partial", "$id", true)
            }

        records(File(files, "gog-installed")).forEach { file ->
            val entry = json(file) ?: return@forEach
            val id = file.nameWithoutExtension
            // The record must point at an existing container id; otherwise the game is skipped.
            val container = containers.firstOrNull { it.id == entry.optInt("container") } ?: return@forEach
            val directory = File(container.rootDir, ".wine/drive_c/GOG Games/Ludashi-$id")
            // The GOG id must be a positive integer.
            if (id.toLongOrNull()?.let { it > 0 } != true) return@forEach
            val path = entry.optString("path")
            // The path saved in the record must resolve to exactly the expected folder inside the
            // container.
            if (File(path).canonicalFile != directory.canonicalFile) return@forEach
            val title = entry.optString("title").ifBlank { "GOG-$id" }
            // A cached art file is preferred. Otherwise the URL comes from GogGame.imageUrl, or an
            // empty string if that call throws.
            val cached = File(context.cacheDir, "gog-art/$id.jpg").takeIf(File::isFile)
            val image = cached?.path ?: runCatching { GogGame.imageUrl(entry.optString("image")) }
                .getOrDefault("")
            node(directory, StorageCategory.GAMES, title, "gog", id, true, image)
        }
        records(File(files, "ludashi-stores/itch/installed")).forEach { file ->
            val entry = json(file) ?: return@forEach
            runCatching {
                // A record without a "game" object throws here, and runCatching skips it.
                val game = StoreGame.parse(entry.getJSONObject("game"))
                val container = containers.firstOrNull { it.id == entry.optInt("container") }
                    ?: return@runCatching
                val directory = File(container.rootDir, ".wine/drive_c/Ludashi Games/itch-${game.key}")
                if (game.store != LudashiStore.ITCH) return@runCatching
                val path = entry.optString("path")
                if (File(path).canonicalFile != directory.canonicalFile) return@runCatching
                // Without a game image, the path of an itch-art cache file is used; that file's
                // existence is not checked.
                val image = game.image.ifBlank { File(context.cacheDir, "itch-art/${game.key}.jpg").path }
                node(
                    directory,
                    StorageCategory.GAMES,
                    game.title,
                    "itch",
                    game.key,
                    true,
                    image,
                )
            }
        }

        // These two download folders are shown as totals and are not removable.
        node(File(files, "store-transfers"), StorageCategory.DOWNLOADS, "itch.io")
        node(File(files, "tmp"), StorageCategory.DOWNLOADS, "Component installers")
        // Folders directly inside these roots are checked for unfinished downloads.
        val downloadRoots = buildList {
            add(File(files, "store-transfers"))
            add(StoreDownloadPreferences.folder(context, "itch"))
            add(StoreDownloadPreferences.folder(context, "gog"))
        }
        // Maps each transfer record's base name to its title, or to an empty string when the
        // record is unreadable.
        val gogTitles = records(File(files, "gog-transfers")).associate {
            it.nameWithoutExtension to json(it)?.optString("title").orEmpty()
        }
        // Unfinished downloads: itch folders by name pattern, GOG folders by a matching transfer record.
        downloadRoots.forEach { root ->
            root.listFiles().orEmpty()
                .filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }
                .forEach { partial ->
                    val itch = "itch-[0-9a-f]{32}-[0-9a-f-]{36}".toRegex()
                        .matches(partial.name)
                    // A GOG folder such as "12345" counts only if gog-transfers/12345.json exists
                    // and the name is a positive integer.
                    val gog = partial.name in gogTitles && partial.name.toLongOrNull()
                        ?.let { it > 0 } == true
                    if (!itch && !gog) return@forEach
                    val name = if (gog) {
                        gogTitles.getValue(partial.name).ifBlank { "GOG" }
                    } else {
                        "itch.io"
                    }
                    node(
                        partial,
                        StorageCategory.DOWNLOADS,
                        name,
                        "partial",
                        partial.canonicalPath,
                        true,
                    )
                }
        }

        // Internal logs use the source "logs". remove empties this folder but keeps the folder
        // itself.
        node(File(files, "logs"), StorageCategory.LOGS, "Ludashi logs", "logs", removable = true)
        val configured = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("caltania_path_uri", null)
        val storage = configured?.let {
            // Falls back to the default path when no folder is configured or when the URI
            // conversion yields null.
            FileUtils.getFilePathFromUri(context, Uri.parse(it))
        } ?: SettingsFragment.DEFAULT_CALTANIA_PATH
        val logs = File(storage, "logs")
        // The logs folder itself is not removable. Each .txt or .log file inside it is removable,
        // with the extension compared case-insensitively.
        node(logs, StorageCategory.LOGS, "Ludashi logs")
        logs.listFiles().orEmpty()
            .filter {
                it.isFile &&
                    it.extension.lowercase() in listOf("txt", "log")
            }
            .forEach { node(it, StorageCategory.LOGS, it.name, "log", removable = true) }

        // Each .zip file inside the first-level folders under Caltania/Saves is listed with the
        // label "folder · file".
        val backups = File(Environment.getExternalStorageDirectory(), "Caltania/Saves")
        node(backups, StorageCategory.BACKUPS, "Saves")
        backups.listFiles().orEmpty()
            .filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }
            .forEach { folder ->
                folder.listFiles().orEmpty()
                    .filter { it.isFile && it.extension.equals("zip", true) }
                    .forEach { backup ->
                        node(
                            backup,
                            StorageCategory.BACKUPS,
                            "${folder.name} · ${backup.name}",
                            "backup",
                            removable = true,
                        )
                    }
            }
        return result
    }

    fun scan(context: Context, check: () -> Unit): StorageSnapshot {
        val targets = targets(context)
        // The check callback is passed to StorageScanner.measure unchanged.
        val measured = StorageScanner.measure(targets.map { it.file }, targets, check)
        val visible = measured.entries
            .filter {
                // SYSTEM and OTHER entries are left out of the snapshot, while the unreadable list
                // is kept in full.
                it.target.category !in listOf(
                    StorageCategory.SYSTEM,
                    StorageCategory.OTHER,
                )
            }
        return StorageSnapshot(visible, measured.unreadable).also { cached = it }
    }

    fun remove(context: Context, entry: StorageEntry): Unit {
        if (busy()) error(uiStr(R.string.storage_busy))
        // The targets are rebuilt here instead of trusting the passed entry. An entry whose file
        // is gone, whose source changed or that is no longer removable fails with the error below.
        val target = targets(context).firstOrNull {
            it.file.canonicalFile == entry.target.file.canonicalFile &&
                it.source == entry.target.source && it.removable
        } ?: error("This storage entry is no longer available")
        // Steam, itch and GOG games are removed through their store's uninstall, using the install
        // record read back by id. This path skips the container gate.
        if (target.source in listOf("steam", "itch", "gog")) {
            when (target.source) {
                "steam" -> SteamGames.uninstall(context, target.id.toInt())
                "itch" -> StoreInstalls.uninstall(
                    context,
                    JSONObject(
                        File(
                            context.filesDir,
                            "ludashi-stores/itch/installed/${target.id}.json",
                        ).readText(),
                    ),
                )
                else -> GogLibrary.uninstall(
                    context,
                    target.id,
                    JSONObject(
                        File(
                            context.filesDir,
                            "gog-installed/${target.id}.json",
                        ).readText(),
                    ),
                )
            }
            cached = null
            return
        }
        // If maintain returns false, nothing is removed. Once it succeeds, the finally block
        // always calls maintained, whatever the outcome.
        if (!ContainerSessionGate.maintain()) error("A container is busy")
        try {
            when (target.source) {
                "component" -> {
                    val manager = ContentsManager(context)
                    manager.syncContents()
                    // The profile is looked up fresh by entry name after syncing, so a component
                    // removed in the meantime fails with a clear message.
                    val profile = manager.getProfileByEntryName(target.id)
                        ?: error("Component is no longer installed")
                    if (!WineRuntimeGuard.canRemove(context, profile)) {
                        error("This runtime is used by a container")
                    }
                    manager.removeContent(profile)
                    // Each branch checks afterwards that its file is gone; a failed check throws
                    // IllegalStateException to the caller.
                    check(!target.file.exists()) { "Could not remove the component" }
                }
                "backup", "log" -> check(target.file.delete()) {
                    "Could not remove the save backup"
                }
                "driver" -> {
                    // The driver is removed by its folder name, which was stored as the id.
                    AdrenotoolsManager(context).removeDriver(target.id)
                    check(!target.file.exists()) { "Could not remove the driver" }
                }
                "proton" -> {
                    // A Proton package is refused while a container still uses it.
                    check(!WineRuntimeGuard.isInUse(context, target.id)) {
                        "This runtime is used by a container"
                    }
                    ProtonPackageManager.deletePackage(context, target.id)
                    check(!target.file.exists()) { "Could not remove the runtime" }
                }
                "partial", "logs", "cache" -> {
                    // Clear the contents while keeping anything that belongs to games, components, containers or backups.
                    StorageScanner.clear(
                        target.file,
                        targets(context).filter {
                            it.category in listOf(
                                StorageCategory.GAMES,
                                StorageCategory.COMPONENTS,
                                StorageCategory.CONTAINERS,
                                StorageCategory.BACKUPS,
                            )
                        }.map(StorageTarget::file),
                    )
                    // For an unfinished download, the emptied folder is also deleted; the cache
                    // and logs folders stay in place.
                    if (target.source == "partial") {
                        check(target.file.delete()) { "Could not remove the download" }
                    }
                }
                "container" -> {
                    val manager = ContainerManager(context)
                    // first throws NoSuchElementException if the container no longer exists.
                    val container = manager.containers.first { it.id.toString() == target.id }
                    manager.removeContainer(container)
                    check(!container.rootDir.exists()) { "Could not remove the container" }
                }
                "steam-partial" -> {
                    // The app id and the download folder name are handed over; no existence check
                    // follows in this branch.
                    SteamStorage.removePending(
                        context,
                        target.id.toInt(),
                        target.file.name,
                    )
                }
                "bundled-gl" -> check(FileUtils.delete(target.file)) {
                    "Could not remove the component"
                }
            }
        } finally {
            ContainerSessionGate.maintained()
        }
        // Dropping the snapshot makes later readers scan again instead of showing the removed
        // entry.
        cached = null
    }
}
