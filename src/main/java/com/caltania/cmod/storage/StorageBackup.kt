/*
 * Packs app data into a tar archive and unpacks it again, using a manifest, a checksum footer and
 * rollback on failure. backup gathers source folders through roots(). write() then stores
 * "ludashi.json" first, each file as "data/<root index>/<relative path>", and finally
 * "complete.json" holding the entry count and a SHA-256 over the manifest, every entry header and
 * all file bytes. restore calls read() to extract into a cache staging folder while checking every
 * path and the footer, maps each root to a destination, and then installs files, links and
 * settings. Both run inside locked(), which clears StorageRepository.cached afterwards.
 */
package com.caltania.cmod.storage

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import androidx.preference.PreferenceManager
import com.caltania.cmod.SettingsFragment
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.core.FileUtils
import com.caltania.cmod.core.ProtonPackageManager
import com.caltania.cmod.steam.SteamStorage
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.resolve
import kotlin.io.writeText
import kotlin.text.Charsets
import kotlin.text.Regex
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.json.JSONArray
import org.json.JSONObject

object StorageBackup {
    /**
     * Folders below filesDir that roots() backs up and that destination() accepts for the "files"
     * kind. "contents" and "opengl-bundled-v1" count as COMPONENTS and the rest as GAMES, both in
     * roots() and in part().
     */
    private val privateRoots = setOf("contents", "opengl-bundled-v1", "gog-installed", "ludashi-stores/itch/installed", "ludashi-stores/itch/libraries")
    /**
     * Preference stores that settings() exports and applySettings() accepts, together with the
     * app's default store named after the package.
     */
    private val preferenceNames = listOf("steam-settings", "store-download-options", "contents_manager_prefs")

    /**
     * Maps the first folder name below the public root to a part, ignoring case. write() uses it
     * to filter the public root and part() uses it to filter on restore. For example "Saves" gives
     * SAVES, "Input Controls" gives SETTINGS, and any unlisted name such as "Witcher" gives GAMES.
     */
    internal fun publicPart(name: String): BackupPart {
        val firstComponent = name.lowercase(Locale.ROOT)
        return when (firstComponent) {
            "saves" -> BackupPart.SAVES
            "proton", "fexcore", "contents", "components", "wine", "dxvk", "vkd3d", "box64", "drivers" -> BackupPart.COMPONENTS
            "shortcuts", "profiles", "input controls", "inputcontrols", "themes", "presets", "settings" -> BackupPart.SETTINGS
            else -> BackupPart.GAMES
        }
    }

    internal fun publicRoot(context: Context): File {
        // The stored folder URI is turned into a file path, and a missing preference or an
        // unresolved URI falls back to the default path.
        val path = PreferenceManager.getDefaultSharedPreferences(context).getString("caltania_path_uri", null)
            ?.let(Uri::parse)?.let { FileUtils.getFilePathFromUri(context, it) } ?: SettingsFragment.DEFAULT_CALTANIA_PATH
        // The path is made canonical so the startsWith checks in roots() and the "original" path
        // recorded in the manifest compare real paths.
        return File(path).canonicalFile
    }

    // Exports every preference store except pending, password and token keys.
    private fun settings(context: Context): JSONObject {
        // Uses the same store list as applySettings(), so a backup only holds stores that a
        // restore will accept.
        val names = preferenceNames + "${context.packageName}_preferences"
        val value = JSONObject()
        names.forEach { name ->
            val items = JSONArray()
            context.getSharedPreferences(name, Context.MODE_PRIVATE).all.forEach { (key, raw) ->
                if (!key.startsWith("pending-") && !key.contains("password", true) && !key.contains("token", true)) {
                    // A value of any other type leaves the lambda for that key only, so the key is
                    // dropped from the export.
                    val (type, data) = when (raw) {
                        is String -> "string" to raw
                        is Boolean -> "boolean" to raw
                        is Int -> "int" to raw
                        is Long -> "long" to raw
                        is Float -> "float" to raw
                        is Set<*> -> "set" to JSONArray(raw.toList())
                        else -> return@forEach
                    }
                    // Each item is {key, type, value}, and applySettings() reads these three
                    // fields back; sets are stored as JSON arrays of strings.
                    items.put(JSONObject().put("key", key).put("type", type).put("value", data))
                }
            }
            value.put(name, items)
        }
        return value
    }

    /**
     * Builds the source roots as pairs of manifest descriptor and canonical folder or file. The
     * position in this list becomes the root index in archive names, so the manifest and the data
     * stay aligned only while this order is kept.
     */
    private fun roots(context: Context, parts: Set<BackupPart>, check: () -> Unit): List<Pair<JSONObject, File>> {
        val roots = mutableListOf<Pair<JSONObject, File>>()
        fun add(kind: String, path: String, file: File, container: Int = 0) {
            // Missing paths and symbolic links are skipped. "original" keeps the canonical source
            // path so restore can remap Steam install paths.
            if (!file.exists() || Files.isSymbolicLink(file.toPath())) return
            roots += JSONObject().put("kind", kind).put("path", path).put("container", container)
                .put("original", file.canonicalPath) to file.canonicalFile
        }
        privateRoots.forEach { if (parts.contains(if (it in setOf("contents", "opengl-bundled-v1")) BackupPart.COMPONENTS else BackupPart.GAMES)) add("files", it, File(context.filesDir, it)) }
        if (parts.contains(BackupPart.GAMES)) File(context.filesDir, "steam-library").listFiles().orEmpty().filter { it.isFile && it.extension == "json" }.forEach { add("steam-record", it.name, it) }
        // The public root is added whatever parts were chosen. The parts list attached to it on
        // the next line makes write() keep only its top-level folders that belong to those parts.
        add("public", "", publicRoot(context))
        roots.lastOrNull { it.first.getString("kind") == "public" }?.first?.put("parts", JSONArray(parts.map(BackupPart::name)))
        if (parts.contains(BackupPart.COMPONENTS)) ProtonPackageManager.getInstalledIdentifiers(context).forEach { add("proton", it, ProtonPackageManager.getInstallDir(context, it)) }
        val manager = ContainerManager(context)
        // One saves root is added per container, keyed by container id with an empty path, which
        // destination() requires.
        if (parts.contains(BackupPart.SAVES)) manager.containers.forEach { add("saves", "", File(it.rootDir, ".wine/drive_c/users/xuser"), it.id) }
        // Scanning runs only for GAMES and passes check through so that a long scan can be
        // stopped.
        val entries = if (parts.contains(BackupPart.GAMES)) StorageRepository.scan(context, check).entries else emptyList()
        entries.filter { it.target.category == StorageCategory.GAMES }.forEach { entry ->
            val file = entry.target.file.canonicalFile
            // Games already inside the public root are carried by that root.
            if (file.toPath().startsWith(publicRoot(context).toPath())) return@forEach
            // A game inside a container is stored relative to the container folder, so
            // destination() can rebuild it under the container with the same id.
            val container = manager.containers.firstOrNull { file.toPath().startsWith(it.rootDir.canonicalFile.toPath()) }
            if (container != null) add("container-game", file.relativeTo(container.rootDir.canonicalFile).invariantSeparatorsPath, file, container.id)
            else {
                add("steam-game", file.name, file)
                // The app id lets restore find this game for the steam-record named
                // "<appId>.json".
                roots.last().first.put("appId", entry.target.id)
            }
        }
        // Roots that resolve to the same canonical path are kept once, with the first one winning,
        // so no file is archived twice.
        val seen = HashSet<String>()
        return roots.filter { seen.add(it.second.path) }
    }

    /**
     * Runs operation while storage work and container sessions are held off. The throw comes
     * before try, so maintained() is only called after maintain() succeeded.
     */
    private inline fun <T> locked(context: Context, operation: () -> T): T {
        if (StorageRepository.busy() || !ContainerSessionGate.maintain()) throw IllegalStateException("Close games and finish downloads first")
        try {
            return operation()
        } finally {
            // Drops the cached storage scan because files may have changed, even when operation
            // failed.
            StorageRepository.cached = null
            ContainerSessionGate.maintained()
        }
    }

    fun backup(context: Context, uri: Uri, parts: Set<BackupPart> = BackupPart.entries.toSet(), check: () -> Unit): Unit = locked(context) {
        require(parts.isNotEmpty()) { "Choose what to back up" }
        val roots = roots(context, parts, check)
        // The manifest lists root descriptors in the same order as the archive indices and carries
        // settings only when SETTINGS is chosen.
        val manifest = JSONObject().put("format", "ludashi-data").put("version", 1).put("roots", JSONArray(roots.map { it.first })).put("settings", if (BackupPart.SETTINGS in parts) settings(context) else JSONObject())
        // A null descriptor from the resolver is turned into an error.
        context.contentResolver.openFileDescriptor(uri, "w")?.use { descriptor ->
            // Resolve the real target file so the archive never includes itself.
            val destinationPath = runCatching { File(Os.readlink("/proc/self/fd/${descriptor.fd}")).canonicalFile }.getOrNull()
            ParcelFileDescriptor.AutoCloseOutputStream(descriptor).buffered().use { write(it, roots, manifest, check, destinationPath) }
        } ?: throw IllegalStateException("Cannot write the backup")
    }

    internal fun write(stream: OutputStream, roots: List<Pair<JSONObject, File>>, manifest: JSONObject, check: () -> Unit = {}, destination: File? = null) = TarArchiveOutputStream(stream).use { archive ->
        archive.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
        archive.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
        val manifestBytes = manifest.toString().toByteArray(Charsets.UTF_8)
        archive.putArchiveEntry(TarArchiveEntry("ludashi.json").apply { size = manifestBytes.size.toLong() }); archive.write(manifestBytes); archive.closeArchiveEntry()
        // The checksum starts from the exact manifest bytes, which read() hashes again in the same
        // order.
        val digest = MessageDigest.getInstance("SHA-256").apply { update(manifestBytes) }
        var entries = 0
        // The index of the root in the list, named container here, is the number in every
        // "data/<n>/" name.
        roots.forEachIndexed { container, (root, directory) ->
            Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<java.nio.file.Path>() {
                // Decides which paths to leave out. It drops the backup file itself wherever it
                // lies. In the public root it also drops any top-level folder outside the chosen
                // parts, the containers, logs, cache and backups folders, and anything named
                // "Ludashi-backup-…".
                fun excluded(path: java.nio.file.Path): Boolean {
                    if (path.toFile().canonicalFile == destination) return true
                    val relative = directory.toPath().relativize(path).toString().replace('\\', '/')
                    if (root.getString("kind") == "public" && relative.isNotEmpty()) {
                        val parts = root.optJSONArray("parts")
                        // A public root without a parts list is not filtered by part. With parts
                        // [SAVES], "Proton/x" maps to COMPONENTS and is skipped.
                        if (parts != null && (0 until parts.length()).none { parts.getString(it) == publicPart(relative.substringBefore('/')).name }) return true
                    }
                    return root.getString("kind") == "public" && (relative.substringBefore('/').lowercase(Locale.ROOT) in setOf("containers", "logs", "cache", "backups") || path.fileName.toString().startsWith("Ludashi-backup-"))
                }
                // Folders produce no entries of their own, so empty folders are not archived, and
                // an excluded folder skips its whole subtree.
                override fun preVisitDirectory(dir: java.nio.file.Path, attrs: BasicFileAttributes): FileVisitResult { check(); return if (excluded(dir)) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE }
                override fun visitFile(file: java.nio.file.Path, attrs: BasicFileAttributes): FileVisitResult {
                    check()
                    if (excluded(file)) return FileVisitResult.CONTINUE
                    val relative = directory.toPath().relativize(file).toString().replace('\\', '/')
                    // A root that is a single file, such as a Steam record, has an empty relative
                    // path, so its file name is used instead: root 3 holding 570.json becomes
                    // "data/3/570.json".
                    val name = "data/$container/${if (directory.isFile) directory.name else relative}"
                    // walkFileTree does not follow links here, so a link is seen as a link. Other
                    // file types, such as pipes, are skipped.
                    val entry = if (attrs.isSymbolicLink) {
                        // Only relative links that stay inside the root are kept.
                        val target = Files.readSymbolicLink(file); if (target.isAbsolute || !file.parent.resolve(target).normalize().startsWith(directory.toPath())) return FileVisitResult.CONTINUE
                        TarArchiveEntry(name, TarConstants.LF_SYMLINK).apply { linkName = target.toString() }
                    } else if (attrs.isRegularFile) TarArchiveEntry(name).apply { size = attrs.size(); mode = mode(file) } else return FileVisitResult.CONTINUE
                    // The header is hashed before the content, and entries counts only archived
                    // entries. read() checks both against the footer.
                    header(digest, entry); entries++
                    archive.putArchiveEntry(entry)
                    if (attrs.isRegularFile) Files.newInputStream(file).use { copy(it, archive, check, digest) }
                    archive.closeArchiveEntry(); return FileVisitResult.CONTINUE
                }
            })
        }
        val footer = JSONObject().put("count", entries).put("sha256", digest.digest().toHex()).toString().toByteArray(Charsets.UTF_8)
        archive.putArchiveEntry(TarArchiveEntry("complete.json").apply { size = footer.size.toLong() }); archive.write(footer); archive.closeArchiveEntry()
    }

    // Converts an "rwxr-x---" permission string into its octal bits, 0644 when unavailable.
    private fun mode(file: java.nio.file.Path): Int = runCatching { PosixFilePermissions.toString(Files.getPosixFilePermissions(file)).fold(0) { value, c -> (value shl 1) or if (c == '-') 0 else 1 } }.getOrDefault(420)

    /**
     * Reverses mode(): each bit from 0400 down to 0001 keeps or blanks the matching letter of
     * "rwxrwxrwx", so 493 (0755) becomes "rwxr-xr-x".
     */
    private fun permissions(file: java.nio.file.Path, mode: Int) {
        Files.setPosixFilePermissions(
            file,
            PosixFilePermissions.fromString(
                "rwxrwxrwx".mapIndexed { index, character ->
                    if (mode and (1 shl (8 - index)) == 0) '-' else character
                }.joinToString(""),
            ),
        )
    }

    /**
     * Resolves a path strictly below root. Blank names, backslashes and absolute names are
     * refused. normalize() folds "..", so "a/../../b" lands outside root and fails, and root
     * itself is rejected. Each existing component from the file up to and including root must not
     * be a symbolic link, so writes cannot be redirected through one.
     */
    internal fun member(root: java.nio.file.Path, name: String): java.nio.file.Path {
        require(name.isNotBlank() && !name.contains('\\') && !Paths.get(name).isAbsolute) { "Invalid backup path" }
        val file = root.resolve(name).normalize()
        require(file != root && file.startsWith(root)) { "Invalid backup path" }
        generateSequence(file) { it.parent }.takeWhile { it.startsWith(root) }.forEach { require(!Files.isSymbolicLink(it)) { "Backup path crosses a symbolic link" } }
        return file
    }

    /**
     * Maps a manifest root to its install location after checking the path for its kind. read()
     * calls it for every root before extracting anything, and restore calls it again to collect
     * destinations.
     */
    private fun destination(context: Context, root: JSONObject): File {
        val path = root.getString("path")
        val destination = when (root.getString("kind")) {
            "steam-record" -> { require(path.matches(Regex("[0-9]+\\.json"))); below(File(context.filesDir, "steam-library"), path) }
            "files" -> { require(path in privateRoots); below(context.filesDir, path) }
            "steam-game", "legacy-steam-game" -> {
                // A Steam game path must be a single folder name and never "." or "..".
                require(path.isNotBlank() && path !in setOf(".", "..") && '/' !in path && '\\' !in path)
                below(if (root.getString("kind") == "steam-game") SteamStorage.root(context) else File(context.filesDir, "steam-library/common"), path)
            }
            "proton" -> { require(ProtonPackageManager.isKnownPackage(path)); ProtonPackageManager.getInstallDir(context, path) }
            "public" -> { require(path.isEmpty()); publicRoot(context) }
            "saves", "container-game", "shortcut" -> {
                // The container must already exist with the same id; otherwise restore stops
                // before any file is written.
                val container = ContainerManager(context).containers.firstOrNull { it.id == root.getInt("container") }
                    ?: error("Create container ${root.getInt("container")} before restoring its games and saves")
                when (root.getString("kind")) {
                    "saves" -> { require(path.isEmpty()); below(container.rootDir, ".wine/drive_c/users/xuser") }
                    "shortcut" -> {
                        require(path.endsWith(".desktop") || path.endsWith(".json"))
                        require('/' !in path)
                        below(container.desktopDir, path)
                    }
                    else -> { require(path.matches(Regex("\\.wine/drive_c/(GOG Games/Ludashi-[0-9]+|Ludashi Games/itch-[a-f0-9]{32})"))); below(container.rootDir, path) }
                }
            }
            else -> error("Unsupported backup data")
        }
        // This check also covers proton and public destinations, which do not pass through
        // member().
        if (Files.isSymbolicLink(destination.toPath())) throw IllegalArgumentException("Backup destination is a symbolic link")
        return destination
    }

    /**
     * Makes the base canonical first so member() compares against the real folder.
     */
    private fun below(file: File, name: String) = member(file.canonicalFile.toPath(), name).toFile()

    // Entry metadata is part of the checksum so renamed or altered entries are detected.
    private fun header(digest: MessageDigest, entry: TarArchiveEntry) {
        // NUL separators keep the fields apart, so a name ending in digits cannot merge with the
        // size that follows it.
        digest.update("${entry.name}\u0000${entry.size}\u0000${entry.mode}\u0000${entry.linkName}\u0000".toByteArray(Charsets.UTF_8))
    }

    /**
     * Masks each signed byte to 0..255 and prints two lowercase hex digits, matching the
     * comparison in read().
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * check runs before every read, so a check that throws stops the copy after at most one 128
     * KiB buffer. The digest sees exactly the bytes that were written.
     */
    private fun copy(input: InputStream, output: OutputStream, check: () -> Unit, digest: MessageDigest? = null) {
        val buffer = ByteArray(128 * 1024)
        while (true) {
            check()
            val count = input.read(buffer)
            if (count < 0) return
            output.write(buffer, 0, count)
            digest?.update(buffer, 0, count)
        }
    }

    /**
     * Extracts an archive made by write() into stage, checking the manifest, every root via
     * validate, each entry path and the footer. Regular files are recorded in modes with their
     * permission bits and links in links; no link is created on disk here.
     */
    internal fun read(input: InputStream, stage: File, modes: MutableMap<java.nio.file.Path, Int>, links: MutableMap<java.nio.file.Path, String>, validate: (JSONObject) -> Unit = {}, check: () -> Unit = {}): JSONObject {
        TarArchiveInputStream(input).use { archive ->
            val first = archive.nextTarEntry ?: throw IllegalStateException("Empty backup")
            // The manifest must be the first entry and a file of 1 byte to 8 MiB.
            if (first.name != "ludashi.json" || !first.isFile || first.size !in 1..(8 * 1024 * 1024)) throw IllegalArgumentException("This is not a Ludashi backup")
            val manifestBytes = archive.readBytes(); val manifest = JSONObject(manifestBytes.toString(Charsets.UTF_8))
            require(manifest.getString("format") == "ludashi-data" && manifest.getInt("version") == 1)
            val rootArray = manifest.getJSONArray("roots")
            // Every root is validated before any data is extracted, so an unknown kind or a
            // missing container fails early.
            repeat(rootArray.length()) { item -> validate(rootArray.getJSONObject(item)) }
            // targets holds each staged path and serves both duplicate detection and the footer
            // count.
            var completed = false; val targets = mutableSetOf<java.nio.file.Path>()
            val digest = MessageDigest.getInstance("SHA-256").apply { update(manifestBytes) }
            do {
                check(); val entry = archive.nextTarEntry
                // Ending without a footer means the archive was cut short.
                if (entry == null) { require(completed) { "Incomplete backup" }; break }
                // Nothing may follow the footer, because it no longer counts or hashes further
                // entries.
                require(!completed) { "Unexpected data after the backup footer" }
                if (entry.name == "complete.json") {
                    require(entry.isFile && entry.size in 1..4096)
                    val footer = JSONObject(archive.readBytes().toString(Charsets.UTF_8))
                    // The footer count must equal the number of data entries read, and the hash
                    // must equal the one rebuilt over the manifest, headers and bytes.
                    require(footer.getInt("count") == targets.size && footer.getString("sha256") == digest.digest().toHex()) { "Backup integrity check failed" }
                    completed = true; continue
                }
                // The header is hashed before validation, in the same order as in write(), so the
                // hash covers every entry.
                header(digest, entry)
                // The limit keeps later slashes in the last part: "data/2/saves/a.sav" gives
                // "data", "2" and "saves/a.sav".
                val parts = entry.name.split('/', limit = 3); require(parts.size == 3 && parts[0] == "data") { "Invalid backup entry" }
                val index = parts[1].toIntOrNull() ?: error("Invalid backup root")
                require(index in 0 until rootArray.length())
                val staged = stage.resolve(index.toString()).toPath()
                // member() keeps the target strictly inside stage/<index>.
                val target = member(staged, parts[2])
                require(targets.add(target)) { "Duplicate backup entry" }
                if (entry.isSymbolicLink) {
                    // A link target must be relative and resolve inside its root's staging folder.
                    // The link is only recorded at this point.
                    val link = Paths.get(entry.linkName); require(!link.isAbsolute && target.parent.resolve(link).normalize().startsWith(stage.resolve(index.toString()).toPath())) { "Unsafe backup link" }
                    links[target] = entry.linkName; continue
                }
                // Only regular files are extracted, and each must fit in the usable space while
                // leaving 16 MiB free.
                require(entry.isFile && entry.size >= 0 && entry.size <= stage.usableSpace - 16L * 1024 * 1024) { "Unsupported entry or insufficient storage" }
                Files.createDirectories(target.parent); Files.newOutputStream(target).use { copy(archive, it, check, digest) }
                // Comparing the written size catches a stream that ended short.
                require(Files.size(target) == entry.size) { "Incomplete backup" }
                // Only the nine permission bits are kept, since 511 is 0777.
                modes[target] = entry.mode and 511
            } while (true)
            return manifest
        }
    }

    /**
     * Replaces the listed preference stores with the exported values. With commit false it only
     * validates and then discards the editors, which restore relies on before installing any
     * files.
     */
    private fun applySettings(context: Context, settings: JSONObject, commit: Boolean) {
        val editors = mutableListOf<SharedPreferences.Editor>()
        val preferences = preferenceNames + "${context.packageName}_preferences"
        settings.keys().forEach { name ->
            require(name in preferences); val store = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            // Existing keys are removed except pending, password and token keys. settings() never
            // exports those, so they survive both a restore and a rollback.
            val editor = store.edit().also { editor -> store.all.keys.filter { !it.startsWith("pending-") && !it.contains("password", true) && !it.contains("token", true) }.forEach(editor::remove) }
            val values = settings.getJSONArray(name); repeat(values.length()) { item ->
                val value = values.getJSONObject(item); val key = value.getString("key")
                require(!key.contains("password", true) && !key.contains("token", true))
                when (value.getString("type")) {
                    "boolean" -> editor.putBoolean(key, value.getBoolean("value"))
                    "float" -> editor.putFloat(key, value.getDouble("value").toFloat())
                    "int" -> editor.putInt(key, value.getInt("value"))
                    "long" -> editor.putLong(key, value.getLong("value"))
                    "string" -> editor.putString(key, value.getString("value"))
                    "set" -> { val set = value.getJSONArray("value"); editor.putStringSet(key, List(set.length(), set::getString).toSet()) }
                    else -> error("Invalid backup setting")
                }
            }
            editors += editor
        }
        // Kotlin's check turns a failed commit into an exception, which restore's rollback then
        // catches.
        if (commit) editors.forEach { check(it.commit()) { "Could not restore settings" } }
    }

    // The part a staged file belongs to, as roots() and write() chose it when backing up.
    private fun part(root: JSONObject, staged: java.nio.file.Path): BackupPart = when (root.getString("kind")) {
        "files" -> if (root.getString("path") in setOf("contents", "opengl-bundled-v1")) BackupPart.COMPONENTS else BackupPart.GAMES
        "proton" -> BackupPart.COMPONENTS
        "saves" -> BackupPart.SAVES
        "public" -> publicPart(staged.getName(1).toString())
        else -> BackupPart.GAMES
    }

    /**
     * A random staging folder keeps concurrent or leftover restores apart. Only files of the
     * chosen parts are installed, and the settings only with SETTINGS.
     */
    fun restore(context: Context, uri: Uri, parts: Set<BackupPart> = BackupPart.entries.toSet(), check: () -> Unit): Unit = locked(context) { val stage = File(context.cacheDir, "storage-restore-${UUID.randomUUID()}").also { check(it.mkdirs()) }
        // oldSettings is the rollback snapshot. applied records each installed target with its
        // set-aside original, or null when none existed. The linked maps keep archive order.
        val oldSettings = settings(context); val applied = mutableListOf<Pair<java.nio.file.Path, java.nio.file.Path?>>(); val modes = linkedMapOf<java.nio.file.Path, Int>(); val links = linkedMapOf<java.nio.file.Path, String>()
        try {
            // validate runs destination() on each root, so a restore that cannot succeed fails
            // before extraction.
            val manifest = context.contentResolver.openInputStream(uri)?.buffered()?.use { read(it, stage, modes, links, { destination(context, it) }, check) } ?: error("Cannot read the backup")
            // This is a dry run, so bad settings fail before any file is touched.
            applySettings(context, manifest.getJSONObject("settings"), false)
            val rootArray = manifest.getJSONArray("roots"); val destinations = List(rootArray.length()) { destination(context, rootArray.getJSONObject(it)) }
            // Point restored Steam records at the game's new install location.
            repeat(rootArray.length()) { index ->
                val root = rootArray.getJSONObject(index)
                if (root.getString("kind") == "steam-record") {
                    val source = stage.resolve("$index/${root.getString("path")}")
                    if (!source.isFile) return@repeat
                    val json = JSONObject(source.readText())
                    val appId = root.getString("path").removeSuffix(".json")
                    // gameIndex finds the steam-game root whose appId equals this record's file
                    // name without ".json".
                    val gameIndex = (0 until rootArray.length()).firstOrNull { rootArray.getJSONObject(it).optString("appId") == appId }
                    val oldInstall = json.optString("ludashiInstallPath")
                    val publicIndex = (0 until rootArray.length()).firstOrNull { rootArray.getJSONObject(it).getString("kind") == "public" }
                    // The new path is chosen in order. First comes the restored game's
                    // destination. Next, when the old path lay inside the backed-up public root,
                    // the same relative path inside today's public root is used. Otherwise the
                    // record keeps its path. For example, "/old/root/Games/Foo" under original
                    // "/old/root" becomes "<current public root>/Games/Foo".
                    val newInstall = when {
                        gameIndex != null -> destinations[gameIndex]
                        oldInstall.isBlank() || publicIndex == null -> null
                        else -> {
                            val oldRoot = Paths.get(rootArray.getJSONObject(publicIndex).getString("original"))
                            val oldPath = Paths.get(oldInstall).normalize()
                            if (oldPath == oldRoot || !oldPath.startsWith(oldRoot)) null else member(destinations[publicIndex].toPath(), oldRoot.relativize(oldPath).toString()).toFile()
                        }
                    }
                    // Only the staged copy is rewritten, so the record installs with the new path
                    // and that path's parent as the install root.
                    if (newInstall != null) source.writeText(json.put("ludashiInstallPath", newInstall.path).put("ludashiInstallRoot", newInstall.parent).toString())
                }
            }
            // Installs one staged file or link. The first component of its path below stage is the
            // root index.
            fun install(path: java.nio.file.Path, link: String?) {
                check(); val relative = stage.toPath().relativize(path); val index = relative.getName(0).toString().toInt(); val destination = destinations[index]
                // Files outside the chosen parts stay staged and are deleted along with the stage.
                if (part(rootArray.getJSONObject(index), relative) !in parts) return
                fun commit(target: java.nio.file.Path) {
                    Files.createDirectories(target.parent)
                    // Refusing directories stops a file from replacing a whole folder tree.
                    require(!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) { "Cannot overwrite a directory" }
                    // Keep the previous file aside so a failed restore can be rolled back.
                    val old = if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) target.resolveSibling(".ludashi-old-${UUID.randomUUID()}").also { Files.move(target, it) } else null
                    // The pair is recorded before writing, so rollback also undoes a half-finished
                    // target.
                    applied += target to old
                    if (link == null) {
                        // The copy goes to a temporary sibling and is then moved into place, so a
                        // failed copy never leaves a partial file under the target name.
                        val partial = target.resolveSibling(".ludashi-restore-${UUID.randomUUID()}")
                        try {
                            Files.newInputStream(path).use { source -> Files.newOutputStream(partial).use { output -> copy(source, output, check) } }
                            // Archived modes are applied only to targets under filesDir.
                            if (target.startsWith(context.filesDir.canonicalFile.toPath())) permissions(partial, modes.getValue(path))
                            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING)
                        } finally { Files.deleteIfExists(partial) }
                    } else Files.createSymbolicLink(target, Paths.get(link))
                }
                // Steam records and shortcuts are single files. The staged path must be
                // "<index>/<name>" with the destination's file name, and the target is that
                // destination checked against its parent folder.
                val target = if (rootArray.getJSONObject(index).getString("kind") in setOf("steam-record", "shortcut")) {
                    require(link == null) { "Metadata cannot be a symbolic link" }
                    require(relative.nameCount == 2 && relative.fileName.toString() == destination.name)
                    val parent = destination.parentFile.canonicalFile.toPath(); member(parent, destination.name)
                } else member(destination.canonicalFile.toPath(), relative.subpath(1, relative.nameCount).toString())
                commit(target)
            }
            // Files are installed first and links second.
            modes.keys.forEach { install(it, null) }
            links.forEach { install(it.key, it.value) }
            // Once all links exist, each link path is made canonical and must still resolve within
            // its destination, which catches chains of links that leave it.
            links.keys.forEach { path -> val relative = stage.toPath().relativize(path); val root = relative.getName(0).toString().toInt(); val base = destinations[root].canonicalFile.toPath(); require(base.resolve(relative.subpath(1, relative.nameCount)).toFile().canonicalFile.toPath().startsWith(base)) { "Backup link escapes its destination" } }
            // Settings are committed only when SETTINGS is chosen.
            if (BackupPart.SETTINGS in parts) applySettings(context, manifest.getJSONObject("settings"), true)
            // On success the set-aside originals are deleted, and failures while deleting them are
            // ignored.
            applied.forEach { (_, old) -> if (old != null) runCatching { Files.deleteIfExists(old) } }
            stage.deleteRecursively()
        } catch (throwable: Throwable) {
            // Any failure restores the old settings, even when SETTINGS was not chosen.
            runCatching { applySettings(context, oldSettings, true) }
            // Installed files are undone newest first: each target is deleted and its original
            // moved back. The stage is then deleted and the error rethrown.
            applied.asReversed().forEach { (target, old) -> runCatching { Files.deleteIfExists(target); if (old != null) Files.move(old, target) } }
            stage.deleteRecursively(); throw throwable
        }
    }
}
