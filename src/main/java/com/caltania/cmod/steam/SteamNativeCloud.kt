/*
 * Plans and runs a sync between one app's Steam Cloud files and the save folders inside a Wine
 * container. preview lists the cloud files through the Ludashi session and maps each remote name
 * onto a local file through resolve and the roots map. It then adds local files matched by the
 * app's save-file rules and stores the SHA-1 digests of both sides in a Plan. synchronize takes
 * that Plan and rechecks the account, the cloud change number and the local digests. It then
 * either downloads (staged, backed up, moved into place) or uploads in one batch. Both run through
 * operation, which serialises calls and runs them on the Steam session's work thread while holding
 * the container's edit gate.
 */
package com.caltania.cmod.steam

import android.content.Context
import android.os.SystemClock
import com.caltania.cmod.container.Container
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.feature.stores.steam.ludashisteam.LudashiSteamSession
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import org.json.JSONArray
import org.json.JSONObject

object SteamNativeCloud {
    /**
     * Download only writes local files and Upload only sends files; the other side is never
     * changed in the same run.
     */
    enum class Direction { Download, Upload }
    enum class Choice { Cloud, Local }
    /**
     * remoteSha is null for a file found only by the local scan, and localSha is null when no
     * local file existed at preview time. size and time come from the cloud listing and stay 0 for
     * local-only entries.
     */
    data class Entry(
        val name: String,
        val local: File,
        val remoteSha: String?,
        val localSha: String?,
        val size: Long = 0,
        val time: Long = 0,
    )
    /**
     * change holds the cloud currentChangeNumber seen by preview; synchronize refuses to run once
     * it has moved.
     */
    data class Plan(
        val id: Int,
        val user: Long,
        val container: Container,
        val change: Long,
        val entries: List<Entry>,
    ) {
        /**
         * Only entries present on both sides with different digests count, so a one-sided entry is
         * never a conflict.
         */
        val conflicts get() = entries.count { it.remoteSha != null && it.localSha != null && it.remoteSha != it.localSha }
    }

    /**
     * 64 shl 20 is 67,108,864 bytes, the cap for hashing, for cloud file sizes and for the local
     * scan.
     */
    private const val MAX_FILE = 64L shl 20
    /**
     * Set and cleared only by operation around each run, and readable from other threads.
     */
    @Volatile var busy = false
        private set

    /**
     * Fails with IllegalArgumentException before reading when the file is over the cap, then
     * streams it in 64 KiB chunks so memory stays bounded. The string is built the same way as the
     * download check in synchronize, so the two can be compared directly.
     */
    private fun sha(file: File): String {
        require(file.length() <= MAX_FILE) { "Save exceeds 64 MiB" }
        val digest = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "".format(it.toInt() and 255) }
    }

    // Expands a Steam Cloud UFS path to a file inside one of the container's save roots.
    internal fun resolve(raw: String, roots: Map<String, File>, user: Long): File {
        // The Steam3 account token becomes the low 32 bits of user; for example 76561198000000001
        // gives 39734273.
        var path = raw.replace('\\', '/')
            .replace("", user.toString())
            .replace("{Steam3AccountID}", (user and 0xffff_ffffL).toString())
        // Blank or absolute paths and any ".." segment are rejected before a root is chosen; the
        // canonical check at the end is a second guard.
        require(path.isNotBlank() && !path.startsWith('/') && Regex("").find(path) == null &&
            path.split(*charArrayOf()).none { it == ".." }) { "Unsafe Steam Cloud path" }
        // The prefix is matched case-insensitively and its eight characters are cut off before
        // root handling.
        if (path.startsWith("ROOT_MOD", true)) {
            path = "" + path.substring(8).trimStart(*charArrayOf())
        }
        // Paths without a %Root% are relative to the SteamUserData remote folder.
        var root = roots.getValue("steamuserdata")
        // The key is the text between the first two percent signs, lowercased to match roots. For
        // example, "%WinAppDataRoaming%Game/save.dat" selects the roaming folder and leaves
        // "Game/save.dat". close > 1 rejects an empty name such as "%%".
        if (path.startsWith('%')) {
            val close = path.indexOf('%', 1)
            require(close > 1) { "Invalid Steam Cloud root" }
            val key = path.substring(1, close).lowercase()
            root = roots[key] ?: throw IllegalArgumentException("Unsupported Steam Cloud root: $key")
            path = path.substring(close + 1).trimStart(*charArrayOf())
        } else if (path.startsWith("remote/", true)) {
            path = path.substring(7)
        }
        // No placeholder may survive expansion, and something must follow the root.
        require(!path.contains('%') && !path.contains('{') && !path.contains('}') && path.isNotBlank()) { "Unresolved Steam Cloud path" }
        val canonicalRoot = root.canonicalFile
        val file = File(canonicalRoot, path).canonicalFile
        // Canonical paths resolve links and dots, so a result outside the root, or the root
        // itself, fails with IllegalArgumentException.
        require(file != canonicalRoot && file.toPath().startsWith(canonicalRoot.toPath())) { "Steam Cloud path escapes its save folder" }
        return file
    }

    /**
     * Keys are lowercase because resolve lowercases the root name before lookup. The userdata
     * folder uses the same low 32 bits of user as the Steam3 account token, and several names
     * share one folder.
     */
    private fun roots(context: Context, id: Int, container: Container, user: Long): Map<String, File> {
        val drive = File(container.rootDir, ".wine/drive_c")
        val docs = File(drive, "users/xuser/Documents")
        val local = File(drive, "users/xuser/AppData/Local")
        val low = File(drive, "users/xuser/AppData/LocalLow")
        val roaming = File(drive, "users/xuser/AppData/Roaming")
        val userData = File(drive, "Program Files (x86)/Steam/userdata/${user and 0xffff_ffffL}/$id/remote")
        return mapOf(
            "gameinstall" to SteamGames.directory(context, id),
            "steamuserdata" to userData,
            "steamuserbasestorage" to userData,
            "winmydocuments" to docs,
            "steamclouddocuments" to docs,
            "winappdatalocal" to local,
            "winappdatalocallow" to low,
            "winappdataroaming" to roaming,
            "winsavedgames" to File(drive, "users/xuser/Saved Games"),
            "winprogramdata" to File(drive, "ProgramData"),
            "root" to File(drive, "users/xuser"),
            "windowshome" to File(drive, "users/xuser"),
        )
    }

    /**
     * For example, prefixes ["%WinMyDocuments%Game"], index 0 and fileName "slot1.sav" give
     * "%WinMyDocuments%Game/slot1.sav". A missing or out-of-range index gives no prefix, and a
     * name starting with % keeps its own root.
     */
    private fun remoteName(files: JSONObject, node: JSONObject): String {
        val prefixes = files.optJSONArray("pathPrefixes") ?: JSONArray()
        val prefix = node.optInt("pathPrefixIndex", -1).takeIf { it in 0 until prefixes.length() }
            ?.let { prefixes.getString(it).replace('\\', '/').trimEnd(*charArrayOf()) }.orEmpty()
        val name = node.getString("fileName").replace('\\', '/')
        return if (name.startsWith('%') || prefix.isBlank()) name else "$prefix/$name"
    }

    /**
     * A null reply is reported as a timeout. A reply without files or currentChangeNumber is
     * rejected, so later getLong calls on those keys need no guard.
     */
    private fun listing(session: LudashiSteamSession, id: Int): JSONObject =
        JSONObject(session.getCloudFileList(id) ?: error("Steam Cloud request timed out")).also {
            require(it.has("files") && it.has("currentChangeNumber")) { "Invalid Steam Cloud response" }
        }

    /**
     * result is keyed by remote name and seen by local path, so two different names that resolve
     * to one file fail instead of overwriting each other.
     */
    fun preview(context: Context, id: Int, container: Container): Plan = operation(context, container) { session, user ->
        val files = listing(session, id)
        val rootsMap = roots(context, id, container, user)
        val result = linkedMapOf<String, Entry>()
        val seen = mutableSetOf<String>()
        val listed = files.getJSONArray("files")
        require(listed.length() <= 5_000) { "Cloud library too large for one sync" }
        for (index in 0 until listed.length()) {
            val file = listed.getJSONObject(index)
            // optInt defaults to 0, so entries without persistState are taken as well.
            if (file.optInt("persistState") == 0) {
                val name = remoteName(files, file)
                val local = resolve(name, rootsMap, user)
                require(seen.add(local.path)) { "Conflicting Cloud variants map to the same local file; choose a variant in Steam first" }
                val remoteSha = file.getString("sha").lowercase()
                require(Regex("").matches(remoteSha)) { "Invalid Cloud checksum" }
                val size = file.getLong("size")
                require(size in 0..MAX_FILE) { "Cloud file exceeds 64 MiB" }
                // An existing local path must be a regular file within the cap; a directory there
                // aborts the whole preview.
                require(!local.exists() || (local.isFile && local.length() <= MAX_FILE)) { "Local save exceeds supported size" }
                result[name] = Entry(name, local, remoteSha, if (local.isFile) sha(local) else null, size, file.optLong("timestamp"))
            }
        }

        // Also collect local files matched by the app's UFS save-file rules and by the whole remote folder.
        val manifest = SteamGames.info(context, id).optJSONObject("")
        // The savefiles rules are copied into a new object so adding "ludashi-remote" leaves the
        // manifest as it was. That added rule scans the whole remote folder recursively with
        // pattern *.
        val mirrored = JSONObject(manifest?.optJSONObject("savefiles")?.toString() ?: "{}").put(
            "ludashi-remote", JSONObject().put("root", "SteamUserData").put("path", "").put("pattern", "*").put("recursive", "1")
        )
        for (key in mirrored.keys()) {
            val definition = mirrored.optJSONObject(key) ?: continue
            val rootName = definition.optString("root").trim(*charArrayOf()).lowercase()
            // Rules whose root is unknown are skipped silently instead of failing.
            if (rootName !in rootsMap) continue
            val base = definition.optString("path").trim(*charArrayOf())
            // The prefix rebuilds a UFS name. steamuserdata gets no %root% because it is resolve's
            // default; other roots keep their original spelling. For example, root WinSavedGames
            // with path Game gives "%WinSavedGames%/Game/".
            val prefix = (if (rootName == "steamuserdata") "" else "%${definition.getString("root").trim(*charArrayOf())}%/") +
                (if (base.isBlank()) "" else "$base/")
            // Resolving a probe file and taking its parent reuses resolve's checks for the
            // directory. The probe name is needed because resolve rejects a path equal to the
            // root.
            val directory = resolve("$prefix.ludashi-path-probe", rootsMap, user).parentFile!!
            if (!directory.isDirectory) continue
            val pattern = definition.optString("pattern", "*")
            require(!pattern.contains('/') && !pattern.contains('\\')) { "Unsupported UFS filename pattern" }
            // Literal pieces go through Regex.escape, and the match must cover the whole file
            // name, ignoring case.
            val regex = pattern.split(*charArrayOf()).joinToString(".*") { part -> part.split(*charArrayOf()).joinToString(".") { Regex.escape(it) } }.toRegex(RegexOption.IGNORE_CASE)
            // Recursive is the default, and onEnter stops the walk from descending into
            // symbolic-link directories.
            val children = if (definition.optString("recursive", "1") != "0") {
                directory.walkTopDown().onEnter { !Files.isSymbolicLink(it.toPath()) }
            } else directory.listFiles().orEmpty().asSequence()
            var scanned = 0
            for (file in children) {
                // Every visited entry counts, directories included, and the preview aborts past
                // 10,000.
                require(++scanned <= 10_000) { "UFS pattern scans too many files" }
                // Steam's steam_autocloud.vdf and the temporary files synchronize writes are never
                // offered.
                if (file.isFile && regex.matches(file.name) && !file.name.equals("steam_autocloud.vdf", true) && !file.name.endsWith(".ludashi-cloud-tmp")) {
                    val name = prefix + file.relativeTo(directory).invariantSeparatorsPath
                    val target = resolve(name, rootsMap, user)
                    // Paths already mapped from the cloud listing are skipped, so a local-only
                    // entry exists only where no cloud entry points.
                    if (target.path !in seen) {
                        require(file.length() <= MAX_FILE && result.size < 5_000)
                        seen.add(target.path)
                        result[name] = Entry(name, target, null, sha(file))
                    }
                }
            }
        }
        Plan(id, user, container, files.getLong("currentChangeNumber"), result.values.toList())
    }

    /**
     * Returns the backup folder path, or "Already up to date" when nothing differs in the chosen
     * direction.
     */
    fun synchronize(context: Context, plan: Plan, direction: Direction, progress: (Int, Int) -> Unit): String =
        operation(context, plan.container) { session, user ->
            check(user == plan.user) { "Steam account changed; preview again" }
            check(listing(session, plan.id).getLong("currentChangeNumber") == plan.change) { "Steam Cloud changed; preview again" }
            // Every entry is rehashed, including those that will not transfer.
            plan.entries.forEach { check((if (it.local.isFile) sha(it.local) else null) == it.localSha) { "Local saves changed; preview again" } }
            val downloads = if (direction == Direction.Download) plan.entries.filter { it.remoteSha != null && it.remoteSha != it.localSha } else emptyList()
            val uploads = if (direction == Direction.Upload) plan.entries.filter { it.localSha != null && it.localSha != it.remoteSha } else emptyList()
            // One five-minute budget on the monotonic clock covers both phases and is checked
            // before each file.
            val deadline = SystemClock.elapsedRealtime() + 5 * 60_000L
            val stamp = System.currentTimeMillis()
            val parent = File(context.filesDir, "steam-cloud-backups/$user/${plan.id}/$stamp")
            parent.mkdirs()
            val staged = linkedMapOf<Entry, File>()
            val total = downloads.size + uploads.size
            progress(0, total)
            if (total == 0) return@operation "Already up to date"
            var completed = 0
            // Every file is fetched, checked against the listed size and digest, and written to an
            // indexed staging file before any save is touched. A failure here therefore leaves the
            // local saves unchanged.
            downloads.forEachIndexed { index, entry ->
                check(SystemClock.elapsedRealtime() < deadline) { "Sync exceeded five minutes; retry remaining files" }
                val data = session.downloadCloudFile(plan.id, entry.name) ?: error("Cloud download failed; originals preserved")
                check(data.size.toLong() == entry.size && MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "".format(it.toInt() and 255) } == entry.remoteSha) { "Cloud checksum mismatch; originals preserved" }
                File(parent, "$index.download").apply { writeBytes(data); staged[entry] = this }
                progress(++completed, total)
            }
            val manifest = JSONArray()
            // The manifest lists every download target, including new files, whose "original"
            // backup then is never written.
            downloads.forEachIndexed { index, entry ->
                if (entry.local.isFile) entry.local.copyTo(File(parent, "$index.original"), overwrite = false)
                manifest.put(JSONObject().put("path", entry.local.path).put("backup", "$index.original"))
            }
            File(parent, "manifest.json").writeText(manifest.toString())
            // Each target is rechecked, then replaced by copying into a sibling .ludashi-cloud-tmp
            // file and moving that over the save. The temporary file is deleted in finally
            // whatever happens.
            staged.forEach { (entry, stagedFile) ->
                check((if (entry.local.isFile) sha(entry.local) else null) == entry.localSha) { "Local save changed during transfer; originals retained" }
                entry.local.parentFile?.mkdirs()
                val temporary = File(entry.local.parentFile, "${entry.local.name}.ludashi-cloud-tmp")
                try {
                    stagedFile.copyTo(temporary, overwrite = true)
                    Files.move(temporary.toPath(), entry.local.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    temporary.delete()
                }
                // Cloud timestamps are seconds, and setLastModified takes milliseconds.
                if (entry.time > 0) entry.local.setLastModified(entry.time * 1000)
            }
            if (uploads.isNotEmpty()) {
                val settings = context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
                // The client id is created once, saved with a synchronous commit and reused by
                // later batches. Masking with Long.MAX_VALUE keeps it non-negative, and 0 is
                // treated as unset.
                val client = settings.getLong("native-cloud-client", 0).takeIf { it != 0L }
                    ?: (UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE)
                        .also { settings.edit().putLong("native-cloud-client", it).commit() }
                // The change number is checked again just before the batch opens, so an upload
                // cannot pass over a cloud change made after preview.
                check(listing(session, plan.id).getLong("currentChangeNumber") == plan.change) { "Cloud changed during transfer; review the new conflict before uploading" }
                val batch = session.beginCloudUploadBatch(plan.id, uploads.map { it.name }, emptyList(), client)
                    ?: error("Steam refused Cloud upload; local saves kept")
                var success = false
                // The batch is always closed, with status 1 when every upload succeeded and 2
                // otherwise. A failure of that close replaces any error thrown by the loop.
                try {
                    uploads.forEach {
                        check(SystemClock.elapsedRealtime() < deadline) { "Sync exceeded five minutes" }
                        check(sha(it.local) == it.localSha) { "Save changed during sync" }
                        check(session.uploadCloudFile(plan.id, it.name, it.local.readBytes(), it.localSha!!, it.local.lastModified() / 1000, batch.batchId)) { "Cloud upload failed; local saves kept" }
                        progress(++completed, total)
                    }
                    success = true
                } finally {
                    check(session.completeCloudUploadBatch(plan.id, batch.batchId, if (success) 1 else 2)) { "Steam did not confirm the upload batch" }
                }
                // A fresh listing must show every uploaded name with its uploaded digest, compared
                // ignoring case.
                val confirmed = listing(session, plan.id)
                val remote = buildMap { confirmed.getJSONArray("files").let { array -> for (index in 0 until array.length()) array.getJSONObject(index).takeIf { it.optInt("persistState") == 0 }?.let { put(remoteName(confirmed, it), it.optString("sha")) } } }
                check(uploads.all { remote[it.name]?.equals(it.localSha, ignoreCase = true) == true }) { "Steam has not confirmed all files; local saves kept" }
            }
            // One marker per container and app records the phase (launch for downloads, exit for
            // uploads) and the transfer count.
            val cloudMarker = File(context.filesDir, "steam-cloud/$user/${plan.container.id}-${plan.id}.txt").apply { parentFile?.mkdirs() }
            cloudMarker.writeText("appid=${plan.id}\nphase=${if (direction == Direction.Download) "launch" else "exit"}\nstate=2\ntransfers=$total\n")
            progress(total, total)
            parent.path
        }

    // Runs the block on the Steam session thread while holding the container's edit gate.
    @Synchronized
    private fun <T> operation(context: Context, container: Container, block: (LudashiSteamSession, Long) -> T): T {
        // @Synchronized admits one caller at a time, and that caller blocks in completion.get
        // until the work block ends.
        check(!busy && !SteamSession.gameActive && !SteamSession.downloading) { "Close games and pause downloads before Cloud sync" }
        check(SteamSettings.enabled(context) && SteamSession.signedIn) { "Connect to Steam first" }
        busy = true
        val completion = CompletableFuture<T>()
        SteamSession.work {
            var gate = false
            try {
                // Checked again on the work thread because the session state can change while the
                // job waits in the queue.
                check(!SteamSession.gameActive && SteamSession.signedIn)
                // gate makes sure edited is called only after edit succeeded.
                check(ContainerSessionGate.edit(container.id)) { "Close this container before syncing saves" }
                gate = true
                // The stored account id is what the block receives as user.
                val account = SteamCredentials.load(context)?.getLong("") ?: error("Sign in first")
                completion.complete(block(SteamSession.session ?: error("Steam disconnected"), account))
            } catch (error: Throwable) {
                completion.completeExceptionally(error)
            } finally {
                if (gate) ContainerSessionGate.edited(container.id)
                // busy is cleared on the work thread, after the block and the gate release.
                busy = false
            }
        }
        // The block's own exception is rethrown instead of the ExecutionException wrapper.
        return try { completion.get() } catch (error: ExecutionException) { throw error.cause ?: error }
    }
}
