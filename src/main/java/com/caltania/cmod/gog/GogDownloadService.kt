/*
 * Runs a foreground Android service that downloads a GOG game's installer files, extracts the
 * Windows installer into a Wine container and records the installed game. onStartCommand checks
 * the intent extras, resets the shared GogLibrary state and queues install on GogLibrary.worker;
 * that job's catch and finally blocks save the transfer outcome and release the service. install
 * downloads each listed file into a per-game folder through verified ".pending" files, extracts
 * into a hidden staging folder, moves the payload under "GOG Games", and writes a JSON record, a
 * desktop shortcut and an icon. Progress and cancellation pass through GogLibrary.mutable and the
 * cancelled, cancelRequested and StoreSessions.paused flags, which the download callback and
 * payloadSize poll.
 */
package com.caltania.cmod.gog

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import com.caltania.cmod.R
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.core.unpack.Innoextract
import com.caltania.cmod.steam.SteamCatalog
import com.caltania.cmod.stores.DownloadNotifications
import com.caltania.cmod.stores.StoreDownloadPreferences
import com.caltania.cmod.stores.StoreExecutables
import com.caltania.cmod.stores.StoreSessions
import com.caltania.cmod.stores.TransferMeter
import com.caltania.cmod.stores.TransferPacer
import com.caltania.cmod.stores.storeHash
import com.caltania.cmod.stores.updateStoreDesktop
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException

class GogDownloadService : Service() {
    /**
     * Lets one install run per service instance; a start that arrives while one is running is
     * ignored and its extras are dropped.
     */
    private val running = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)
        DownloadNotifications.channel(
            this,
            "gog-downloads",
        )
        // Notification id 311 on the "gog-downloads" channel is reused by onStartCommand and the
        // progress updates, so they all replace one notification.
        startForeground(
            311,
            DownloadNotifications.build(
                this,
                "gog-downloads",
                "GOG",
                getString(R.string.gog_preparing),
            ),
        )
    }

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val id = intent?.getStringExtra("game")
        val container = intent?.getIntExtra("container", 0) ?: 0
        val installer = intent?.getStringExtra("installer")
        // A missing game id or installer JSON, or a container id of zero or below (0 is also the
        // default when the extra is absent), stops the service without queuing work.
        if (id == null || installer == null || container <= 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        // No stopSelf here: the running job's finally stops the service with its own startId.
        if (!running.compareAndSet(false, true)) return START_NOT_STICKY
        startForeground(
            311,
            DownloadNotifications.build(
                this,
                "gog-downloads",
                "GOG",
                getString(R.string.gog_preparing),
            ),
        )
        // Both flags are cleared before the job is queued, so a cancel left over from an earlier
        // run does not pause this one.
        GogLibrary.cancelRequested = false
        GogLibrary.cancelled = false
        GogLibrary.mutable.update {
            it.copy(
                error = "",
                activeId = id,
                stage = getString(R.string.gog_preparing),
                done = 0,
                total = 0,
                speed = 0,
                busy = true,
                cancellable = true,
            )
        }
        GogLibrary.worker.execute {
            try {
                install(id, container, JSONObject(installer))
            } catch (error: Exception) {
                val snapshot = GogLibrary.mutable.value
                // When cancelled or paused the error text is blank, so the UI shows no error; the
                // transfer is saved as "cancelled" if a cancel was requested, else "paused", and
                // otherwise as "failed" with the message.
                val paused = GogLibrary.cancelled || StoreSessions.paused
                val message = if (paused) "" else error.message ?: "GOG installation failed"
                (
                    snapshot.games.find { it.id == id }
                        ?: snapshot.transfers[id]?.let { runCatching { GogGame.parse(it) }.getOrNull() }
                )?.let {
                    runCatching {
                        GogTransfers.save(this, it, if (paused) if (GogLibrary.cancelRequested) "cancelled" else "paused" else "failed", snapshot.done, snapshot.total, container, installer, message)
                    }
                }
                GogLibrary.mutable.update {
                    it.copy(
                        error = message,
                    )
                }
            } finally {
                // Runs after success or failure: clears the stage, frees the running flag, removes
                // the notification and calls stopSelf(startId), which stops the service only if no
                // newer start has arrived.
                GogLibrary.mutable.update { it.copy(stage = "", busy = false, cancellable = true) }
                running.set(false)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A download still in progress sees this flag at its next check and throws "Download
        // paused".
        GogLibrary.cancelled = true
        super.onDestroy()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class, XmlPullParserException::class)
    private fun install(
        id: String,
        containerId: Int,
        installer: JSONObject,
    ) {
        check(GogSettings.enabled(this)) { "GOG integration is disabled" }
        // The id must parse as a positive Long, so "0" or "abc" throw IllegalArgumentException,
        // and the folder and file names built from it are plain digits.
        require(id.toLongOrNull()?.let { it > 0 } == true)
        check(Innoextract.isAvailable(this)) { "The GOG installer extractor is unavailable" }
        check(GogLibrary.mutable.value.installed[id] == null) { "This GOG game is already installed" }
        val game =
            GogLibrary.mutable.value.games.find { it.id == id }
                ?: GogLibrary.mutable.value.transfers[id]
                    ?.let { GogGame.parse(it) }
                ?: error("GOG game is missing from the library")
        // Saved as "preparing" before any network work, so an interrupted run leaves a transfer
        // entry to resume from.
        GogTransfers.save(this, game, "preparing", 0, 0, containerId, installer.toString())
        val container = ContainerManager(this).getContainerById(containerId) ?: error("Container no longer exists")
        val folder = File(StoreDownloadPreferences.folder(this, "gog"), id).also(File::mkdirs)
        val downloads = installer.getJSONArray("files")
        // Missing or negative sizes count as 0; sizes 1000, -1 and absent give 1000.
        val bytes = (0 until downloads.length()).fold(0L) { total, index -> total + maxOf(0L, downloads.getJSONObject(index).optLong("size")) }
        // Free space must exceed the total plus 64 MiB; a 2 GiB set of files needs more than 2 GiB
        // + 67,108,864 bytes.
        check(folder.usableSpace > bytes + 64 * 1024 * 1024) { "Not enough space for the GOG installer" }
        GogLibrary.mutable.update {
            it.copy(
                total = bytes,
            )
        }
        val completed = ArrayList<File>()
        var completedBytes = 0L
        val meter = TransferMeter()
        val pacer = TransferPacer(StoreDownloadPreferences.limit(this, "gog"))
        var lastProgress = 0L
        var lastSave = 0L
        for (index in 0 until downloads.length()) {
            if (GogLibrary.cancelled) throw IllegalStateException("Download paused")
            val entry = downloads.getJSONObject(index)
            // Each entry's "downlink" is fetched through GogApi.get, and the "downlink" of that
            // response is the file URL actually downloaded.
            val details = GogApi.get(this, entry.getString("downlink"))
            val url = details.getString("downlink")
            val name = GogApi.fileName(url)
            // All files share one folder, so a repeated name would overwrite an earlier file.
            require(completed.none { it.name == name }) { "Duplicate GOG download filename" }
            val target = File(folder, name)
            val temporary = File(folder, "$name.pending")
            GogLibrary.mutable.update { it.copy(stage = getString(R.string.gog_downloading)) }
            val expected = GogApi.integrity(this, details)
            // A verified ".pending" file from an earlier run is promoted to the target; an
            // unverified one is left in place for GogApi.download.
            if (temporary.isFile && GogApi.verifyFile(temporary, expected) && !temporary.renameTo(target)) error("Cannot finalize GOG installer")
            // An existing target that verifies is counted and skipped; one that fails verification
            // is deleted before downloading again.
            if (target.isFile) {
                if (GogApi.verifyFile(target, expected)) {
                    completed += target
                    completedBytes += target.length()
                    continue
                }
                check(target.delete()) { "Cannot replace an invalid GOG installer" }
            }
            GogApi.download(url, temporary, expected, { GogLibrary.cancelled }) { downloaded, total ->
                pacer.pace(completedBytes + downloaded) { if (GogLibrary.cancelled || StoreSessions.paused) throw IllegalStateException("Download paused") }
                val speed = meter.update(completedBytes + downloaded)
                DownloadNotifications.update(
                    this,
                    311,
                    "gog-downloads",
                    "GOG",
                    game.title,
                    completedBytes + downloaded,
                    GogLibrary.mutable.value.total,
                    getString(R.string.gog_downloading),
                )
                val now = SystemClock.elapsedRealtime()
                // State updates are limited to one per 250 ms. The total is rebuilt as finished
                // bytes plus the larger of downloaded and reported size plus the listed sizes of
                // later files: 500 finished, 100 downloaded of 300, and 1000 remaining give 1800.
                if (now - lastProgress >= 250) {
                    GogLibrary.mutable.update {
                        it.copy(
                            done = completedBytes + downloaded,
                            total = completedBytes + maxOf(downloaded, total) + (index + 1 until downloads.length()).sumOf { later -> maxOf(0L, downloads.getJSONObject(later).optLong("size")) },
                            speed = speed,
                        )
                    }
                    lastProgress = now
                }
                // The transfer entry is written at most once per second so a restart resumes near
                // the current progress.
                if (now - lastSave >= 1_000) {
                    val snapshot = GogLibrary.mutable.value
                    GogTransfers.save(this, game, "downloading", snapshot.done, snapshot.total, containerId, installer.toString())
                    lastSave = now
                }
            }
            // The temporary file becomes the final name only after GogApi.download returns without
            // throwing.
            if (!temporary.renameTo(target)) error("Cannot finalize GOG installer")
            completed += target
            completedBytes += target.length()
            GogLibrary.mutable.update { it.copy(done = completedBytes) }
        }
        // The first ".exe" in list order is run through the extractor; the other downloaded files
        // stay beside it in the same folder.
        val windowsInstaller = completed.firstOrNull { it.extension.equals("exe", true) } ?: error("No Windows installer found")
        check(!GogLibrary.cancelled) { "Download paused" }
        // The container must be out of use; ContainerSessionGate.edited in the finally below
        // releases it, but only once this check has passed.
        check(ContainerSessionGate.edit(containerId)) { "Exit the container before installing this game" }
        val library = File(container.rootDir, ".wine/drive_c/GOG Games").also(File::mkdirs)
        val destination = File(library, "Ludashi-$id")
        // A random suffix gives every attempt its own hidden staging folder.
        val staging = File(library, ".ludashi-$id-installing-${UUID.randomUUID()}")
        // These two flags decide in the finally whether moved files must be taken back out of the
        // container.
        var moved = false
        var recorded = false
        try {
            check(!destination.exists()) { "A GOG installation already exists at this location" }
            if (staging.exists()) staging.deleteRecursively()
            // Extraction cannot be cancelled from the UI, and the speed readout is cleared.
            GogLibrary.mutable.update { it.copy(stage = getString(R.string.gog_extracting), speed = 0, cancellable = false) }
            GogTransfers.save(this, game, "installing", completedBytes, completedBytes, containerId, installer.toString())
            // The two progress callbacks are ignored; the third registers the extractor process
            // with StoreSessions under "gog".
            val result =
                Innoextract.extract(
                    this,
                    windowsInstaller,
                    staging,
                    { _ -> },
                    { _ -> },
                    { StoreSessions.trackProcess("gog", it) },
                )
            // A non-zero exit keeps the downloaded files in the per-game folder, since they are
            // discarded only after the record is written.
            check(result.exitCode == 0) { "The GOG installer could not be extracted (code ${result.exitCode}). Its files were kept for retry." }
            check(!GogLibrary.cancelled) { "Installation cancelled" }
            // The payload is the folder holding "goggame-<id>.info" (searched five levels deep),
            // else "app" if it is a directory, else the whole staging folder.
            val info = staging.walkTopDown().maxDepth(5).firstOrNull { it.name == "goggame-$id.info" && it.isFile }
            val payload = info?.parentFile ?: staging.resolve("app").takeIf(File::isDirectory) ?: staging
            // Collects up to 256 executables, skipping uninstallers and not entering symlinked
            // directories, as payload-relative paths with forward slashes.
            val executables =
                payload.walkTopDown()
                    .onEnter { !Files.isSymbolicLink(it.toPath()) }
                    .filter { it.isFile && it.extension.equals("exe", true) && !it.name.startsWith("unins", true) }
                    .take(256)
                    .map { it.relativeTo(payload).invariantSeparatorsPath }
                    .toList()
            check(executables.isNotEmpty()) { "The installer did not contain a Windows executable" }
            val metadata = info?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
            // The first primary play task whose path matches a found executable wins;
            // "bin\\game.exe" matches "bin/game.exe". Without one, StoreExecutables.default
            // chooses from the list.
            val primary =
                (metadata?.optJSONArray("playTasks") ?: JSONArray()).let { tasks ->
                    (0 until tasks.length())
                        .map(tasks::getJSONObject)
                        .firstOrNull { task -> task.optBoolean("isPrimary") && task.optString("path").replace('\\', '/') in executables }
                }
            val executable = primary?.optString("path")?.replace('\\', '/') ?: StoreExecutables.default(executables, game.title)
            // When the payload is the staging folder itself, the whole staging folder is renamed
            // into place.
            check(payload.renameTo(destination)) { "Cannot finalize GOG game files" }
            moved = true
            val information = game.json().put("language", installer.optString("language")).put("path", destination.canonicalPath).put("container", containerId).put("executables", JSONArray(executables)).put("executable", executable).put("arguments", primary?.optString("arguments").orEmpty()).put("shortcut", File(container.desktopDir, "GOG-$id.desktop").path)
            // payloadSize throws on cancel or pause; since moved is already true, the finally then
            // pulls the files back out.
            information.put("installedSize", payloadSize(destination))
            val artwork = File(filesDir, "store-information/gog-${storeHash(id)}.json")
            // Cached store information is embedded when present; a file that fails to parse is
            // skipped.
            if (artwork.isFile) runCatching { information.put("information", JSONObject(artwork.readText())) }
            if (executable.isNotBlank()) writeShortcut(this, id, information)
            ensureIcon(this, id, information)
            val record = File(GogLibrary.records(this), "$id.json")
            // The record is written before recorded is set, so any earlier failure leads to the
            // cleanup below.
            GogLibrary.atomic(record, information.toString())
            recorded = true
            // The downloads are discarded only once the game is recorded.
            StoreSessions.discard(folder)
            GogLibrary.updateInstalled(this)
            GogTransfers.save(this, game, "completed", completedBytes, completedBytes, containerId, installer.toString())
        } finally {
            // Game files were moved into place but never recorded: pull them back out of the container
            if (moved && !recorded) {
                staging.mkdirs()
                // If moving the files back fails and the session is not paused, the installed copy
                // is deleted instead, and the shortcut written for it is removed.
                val retained = File(staging, ".incomplete-payload")
                if (!destination.renameTo(retained) && !StoreSessions.paused) destination.deleteRecursively()
                File(container.desktopDir, "GOG-$id.desktop").delete()
            }
            // Runs on every exit path, including success, where staging may hold only what was
            // left after the payload moved.
            StoreSessions.discard(staging)
            ContainerSessionGate.edited(containerId)
        }
    }

    companion object {
        /**
         * Adds up file sizes below root without entering symlinked directories, checking for
         * cancel or pause at every visited entry.
         */
        private fun payloadSize(root: File): Long =
            root.walkTopDown()
                .onEnter { !Files.isSymbolicLink(it.toPath()) }
                .onEach {
                    if (GogLibrary.cancelled || StoreSessions.paused) {
                        throw IllegalStateException("Installation cancelled")
                    }
                }
                .filter(File::isFile)
                .sumOf { it.length() }

        /**
         * Checks that the executable is listed, that its canonical path lies inside the game root
         * and inside drive_c and is a file, and that the shortcut sits in the container's desktop
         * folder; canonical paths make ".." or symlinks that point elsewhere fail these checks.
         */
        @Throws(IOException::class, JSONException::class)
        internal fun writeShortcut(
            context: Context,
            id: String,
            record: JSONObject,
        ) {
            val executable = record.getString("executable")
            val executables = record.getJSONArray("executables")
            require((0 until executables.length()).any { executables.getString(it) == executable }) { "Invalid GOG executable" }
            val container = ContainerManager(context).getContainerById(record.getInt("container")) ?: error("Container no longer exists")
            val root = File(record.getString("path")).canonicalFile
            val target = File(root, executable).canonicalFile
            require(target.toPath().startsWith(root.toPath()) && target.isFile) { "GOG executable is missing" }
            require(File(record.getString("shortcut")).canonicalFile.parentFile == container.desktopDir.canonicalFile)
            val drive = File(container.rootDir, ".wine/drive_c").canonicalFile
            require(target.toPath().startsWith(drive.toPath()))
            // drive_c/GOG Games/Ludashi-7/bin/game.exe becomes C:\GOG
            // Games\Ludashi-7\bin\game.exe.
            val windows = "C:\\" + target.relativeTo(drive).path.replace('/', '\\')
            // Line breaks are replaced so each value stays on its own key line in the desktop
            // file.
            val title = record.getString("title").replace('\n', ' ').replace('\r', ' ')
            val arguments = record.optString("arguments").replace('\n', ' ').replace('\r', ' ')
            val shortcut = File(record.getString("shortcut"))
            val existing = if (shortcut.isFile) shortcut.readText() else ""
            var content =
                updateStoreDesktop(
                    existing,
                    "Desktop Entry",
                    linkedMapOf(
                        "Name" to title,
                        "Exec" to "wine ${SteamCatalog.desktopExecPath(windows)}",
                        "Type" to "Application",
                        "Icon" to "gog-$id",
                    ),
                )
            // execArgs is written only for a new shortcut, so arguments already stored in an
            // existing file are kept.
            content =
                updateStoreDesktop(
                    content,
                    "Extra Data",
                    if (existing.isBlank()) mapOf("gogGameId" to id, "execArgs" to arguments) else mapOf("gogGameId" to id),
                )
            GogLibrary.atomic(shortcut, content)
        }

        /**
         * Every failure inside is caught and only logged, so the install never fails because of
         * the icon; the return on a missing container leaves ensureIcon itself.
         */
        internal fun ensureIcon(
            context: Context,
            id: String,
            record: JSONObject,
        ) {
            runCatching {
                val container = ContainerManager(context).getContainerById(record.getInt("container")) ?: return
                val icon = File(container.getIconsDir(64), "gog-$id.png")
                val art = File(context.cacheDir, "gog-art/$id.jpg")
                // Cached art is scaled with filtering to 64×64; without it the bundled GOG
                // drawable is drawn instead.
                val source = if (art.isFile) BitmapFactory.decodeFile(art.path) else null
                val size = 64
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                if (source != null) {
                    canvas.drawBitmap(source, null, Rect(0, 0, size, size), Paint(Paint.FILTER_BITMAP_FLAG))
                    source.recycle()
                } else {
                    context.getDrawable(R.drawable.ic_gog)?.apply {
                        setBounds(0, 0, size, size)
                        draw(canvas)
                    }
                }
                icon.parentFile?.mkdirs()
                // PNG is lossless, so the quality value of 100 has no effect.
                icon.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                bitmap.recycle()
                val shortcut = File(record.getString("shortcut")).canonicalFile
                // A shortcut outside the desktop folder throws here and is only logged, leaving
                // the file untouched.
                require(shortcut.parentFile == container.desktopDir.canonicalFile)
                if (shortcut.isFile) {
                    val content = shortcut.readText()
                    // Only add an icon line when the desktop section has none yet
                    if (content.substringBefore("[Extra Data]").lineSequence().none { it.trim().startsWith("Icon=") }) {
                        // The Icon line is inserted right after the first "[Desktop Entry]"
                        // header.
                        GogLibrary.atomic(shortcut, content.replaceFirst("[Desktop Entry]", "[Desktop Entry]\nIcon=gog-$id"))
                    }
                }
            }.onFailure { Log.w("GOG", "Could not update installed game icon", it) }
        }
    }
}
