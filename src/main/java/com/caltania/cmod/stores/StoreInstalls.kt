/*
 * Installs store games into a Wine container in two phases: extract unpacks a downloaded archive
 * into a staging directory, and publish moves that directory into the container's drive_c and
 * writes the install record, the desktop shortcut and the icon. ZIP files are streamed in-process,
 * a lone .exe is copied, and any other format goes through two 7-Zip processes, one to list and
 * one to extract. Every step that changes a container runs between ContainerSessionGate.edit and
 * edited, and the gate is released on both success and failure. The JSON record that publish
 * returns is what writeShortcut, shortcut and uninstall later read back by key.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.core.unpack.SevenZip
import com.caltania.cmod.steam.SteamCatalog
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.util.LinkedHashSet
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object StoreInstalls {

    /**
     * StoreNetwork.check runs before work starts and again inside each read loop, so long
     * extractions keep calling it between chunks and list lines. After any branch, the whole
     * destination is walked for symbolic links.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun extract(context: Context, store: LudashiStore, archive: File, destination: File) {
        StoreNetwork.check(context, store)
        if (archive.name.endsWith(".zip", true)) {
            // This count comes from the central directory, while ZipInputStream below reads the
            // local headers in sequence. The two counts are compared at the end, so a stream that
            // stops early fails instead of leaving a partial install.
            val expectedEntries = ZipFile(archive).use { it.size() }
            if (expectedEntries <= 0) throw IllegalArgumentException("Empty game archive")
            ZipInputStream(archive.inputStream().buffered()).use { stream ->
                val parsedPaths = LinkedHashSet<String>()
                var parsedEntries = 0
                while (true) {
                    StoreNetwork.check(context, store)
                    val entry = stream.nextEntry ?: break
                    val relativePath = entry.name.trimEnd('/')
                    // Each entry name goes through safeStorePath, and its result is the only file
                    // written for that entry.
                    val output = safeStorePath(destination, relativePath)
                    // Paths are compared lowercased after the trailing slash is trimmed.
                    // "Game.exe" and "game.EXE", or a "data/" entry and a "data" file, count as
                    // duplicates and abort the extraction.
                    if (!parsedPaths.add(relativePath.lowercase()))
                        throw IllegalStateException("Archive has duplicate file paths")
                    if (entry.isDirectory) output.mkdirs()
                    else {
                        output.parentFile?.mkdirs()
                        var written = 0L
                        output.outputStream().use { target ->
                            val buffer = ByteArray(256 * 1024)
                            while (true) {
                                StoreNetwork.check(context, store)
                                val count = stream.read(buffer)
                                if (count < 0) break
                                // Free space is checked before each chunk and must exceed the
                                // chunk plus 1 MiB. A full 262144-byte buffer therefore needs more
                                // than 1310720 usable bytes on the target volume.
                                if (output.parentFile!!.usableSpace <= count.toLong() + ((1 shl 20)))
                                    throw IllegalStateException("Not enough space for this game")
                                target.write(buffer, 0, count)
                                written += count
                            }
                        }
                        // The size is -1 when the local header does not declare it, and then only
                        // the end-of-stream total check applies.
                        if (entry.size >= 0 && written != entry.size)
                            throw IllegalStateException("Incomplete ZIP entry")
                    }
                    stream.closeEntry()
                    parsedEntries++
                }
                if (parsedEntries != expectedEntries)
                    throw IllegalStateException("Incomplete ZIP archive")
            }
        } else if (archive.extension.equals("exe", true)) {
            // A single Windows executable is copied as is after checking its MZ header.
            if (FileInputStream(archive).use { it.read() != 'M'.code || it.read() != 'Z'.code })
                throw IllegalStateException("The download was not a Windows executable")
            archive.copyTo(safeStorePath(destination, archive.name), overwrite = true)
        } else {
            if (!SevenZip.isAvailable(context))
                throw IllegalStateException("The archive extractor is unavailable")
            // "-slt" prints one "Key = value" line per property for each entry, and "-ba" drops
            // the header lines, so paths and link markers can be matched by prefix.
            val listProcess = SevenZip.newProcess(context, "l", "-slt", "-ba", archive.path)
                .redirectErrorStream(true)
                .start()
            StoreSessions.trackProcess(store.id, listProcess)
            // Closing stdin gives the child end-of-input, so it cannot block waiting for a prompt
            // answer.
            listProcess.outputStream.close()
            listProcess.inputStream
                .bufferedReader()
                .useLines { lines ->
                    lines.forEach { line ->
                        StoreNetwork.check(context, store)
                        when {
                            // The result is discarded; each listed path is only passed through
                            // safeStorePath before anything is extracted.
                            line.startsWith("Path = ") -> safeStorePath(
                                destination,
                                line.substringAfter("Path = "),
                            )
                            line.startsWith("Symbolic Link = ") ||
                                line.startsWith("Hard Link = ") ->
                                throw IllegalStateException("Store archive contains links")
                        }
                    }
                }
            // waitFor runs only after the output has been read to the end, so the child cannot
            // stall on a full pipe.
            if (listProcess.waitFor() != 0)
                throw IllegalStateException("Could not inspect the game archive")
            val extractProcess = SevenZip.newProcess(
                context,
                "x",
                "-y",
                "-o${destination.path}",
                archive.path,
            ).redirectErrorStream(true).start()
            StoreSessions.trackProcess(store.id, extractProcess)
            extractProcess.outputStream.close()
            // The output is drained only to keep the pipe flowing and to call StoreNetwork.check
            // per line.
            extractProcess.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { StoreNetwork.check(context, store) }
            }
            if (extractProcess.waitFor() != 0)
                throw IllegalStateException("Could not extract the game archive")
        }
        // This walk covers the whole destination, including anything already present before this
        // extraction.
        destination.walkTopDown().forEach { file ->
            if (Files.isSymbolicLink(file.toPath()))
                throw IllegalStateException("Game archive contains symbolic links")
        }
    }

    /**
     * publish holds the container gate from the rename until the record is written. It returns the
     * record that was stored as JSON in the store's records directory.
     */
    @Throws(IOException::class, JSONException::class)
    fun publish(context: Context, game: StoreGame, stage: File, containerId: Int): JSONObject {
        StoreNetwork.check(context, game.store)
        // Candidate launchers, skipping uninstallers, crash reporters and redistributable installers.
        val executables = stage.walkTopDown()
            .onEnter { !Files.isSymbolicLink(it.toPath()) }
            .onEach { StoreNetwork.check(context, game.store) }
            .filter { file ->
                file.isFile &&
                    file.extension.equals("exe", true) &&
                    !Regex("""^(unins|uninstall|crashreport|vc_redist|vcredist)""", RegexOption.IGNORE_CASE)
                        .containsMatchIn(file.name)
            }
            .take(512)
            .map { it.relativeTo(stage).invariantSeparatorsPath }
            .toList()
        if (executables.isEmpty())
            throw IllegalStateException("This package contains no Windows executable")
        // The installed size counts every regular file in the stage, not just executables.
        val size = stage.walkTopDown()
            .onEach { StoreNetwork.check(context, game.store) }
            .filter(File::isFile).sumOf(File::length)
        val container = ContainerManager(context).getContainerById(containerId)
            ?: throw IllegalStateException("Container was removed")
        val library = File(
            container.rootDir,
            ".wine/drive_c/Ludashi Games/${game.store.id}-${game.key}",
        )
        val shortcut = File(container.desktopDir, "${game.store.id}-${game.key}.desktop")
        val defaultExecutable = StoreExecutables.default(executables, game.title)
        // The directory rename publishes the files; if the metadata cannot be committed
        // afterwards, the directory is moved back and the shortcut removed.
        if (!ContainerSessionGate.edit(containerId))
            throw IllegalStateException("Exit the container before finishing this installation")
        // This try only releases the gate when it fails; on success the gate stays held for the
        // record steps below.
        try {
            // An existing install is never overwritten, so a second install of the same store and
            // key stops here.
            if (library.exists() || shortcut.exists())
                throw IllegalStateException("An installation already exists at this location")
            library.parentFile?.mkdirs()
            if (!stage.renameTo(library))
                throw IllegalStateException("Could not finalize the game directory")
        } catch (failure: Throwable) {
            ContainerSessionGate.edited(containerId)
            throw failure
        }
        // If any record step fails, the directory is moved back to stage for reuse. If that move
        // fails, the library copy is deleted unless sessions are paused. The shortcut is removed
        // either way.
        return try {
            val record = JSONObject()
                .put("installedSize", size)
                .put("game", game.json())
                .put("path", library.canonicalPath)
                .put("container", containerId)
                .put("shortcut", shortcut.path)
                .put("executables", JSONArray(executables))
                .put("executable", defaultExecutable)
            val information = File(
                context.filesDir,
                "store-information/${game.store.id}-${storeHash(game.id)}.json",
            )
            // Unreadable store information is ignored.
            if (information.isFile) runCatching {
                record.put("information", JSONObject(information.readText()))
            }
            // When no default executable was chosen, no shortcut is written, but the record still
            // names the shortcut path.
            if (defaultExecutable.isNotBlank()) writeShortcut(context, record)
            icon(context, game, containerId)
            // The record is written last, so its presence means the files, the icon and any
            // shortcut were already in place.
            atomicStoreFile(File(StoreSessions.records(context, game.store), "${game.key}.json"), record.toString())
            record
        } catch (failure: Throwable) {
            if (!library.renameTo(stage)) {
                if (!StoreSessions.paused) library.deleteRecursively()
            } else StoreSessions.discard(stage)
            shortcut.delete()
            ContainerSessionGate.edited(containerId)
            throw failure
        }.also {
            // This block runs only after the record was stored. The gate is released whether or
            // not StoreSessions.installed throws.
            try {
                StoreSessions.installed(context, game.store)
            } catch (failure: Throwable) {
                ContainerSessionGate.edited(containerId)
                throw failure
            }
            ContainerSessionGate.edited(containerId)
        }
    }

    /**
     * The shortcut is rebuilt only from the record. The chosen executable must be listed in
     * "executables", must be a file under the container's drive_c, and the shortcut must sit
     * directly in the desktop directory.
     */
    @Throws(IOException::class, JSONException::class)
    fun writeShortcut(context: Context, record: JSONObject) {
        val game = StoreGame.parse(record.getJSONObject("game"))
        val container = ContainerManager(context).getContainerById(record.getInt("container"))
            ?: throw IllegalStateException("Container was removed")
        val virtualPath = record.getString("executable")
        val executables = record.getJSONArray("executables")
        require((0 until executables.length()).any { executables.getString(it) == virtualPath })
        val libraryRoot = File(record.getString("path"))
        val executable = safeStorePath(libraryRoot, virtualPath)
        val driveC = File(container.rootDir, ".wine/drive_c").canonicalFile
        require(executable.isFile && executable.toPath().startsWith(driveC.toPath()))
        val shortcut = File(record.getString("shortcut")).canonicalFile
        require(shortcut.parentFile == container.desktopDir.canonicalFile)
        val relative = executable.relativeTo(driveC).path
        // For example, drive_c/Ludashi Games/s-k/bin/game.exe becomes "C:\Ludashi
        // Games\s-k\bin\game.exe".
        val windowsPath = "C:\\" + relative.replace('/', '\\')
        // Line breaks are replaced so the title stays on its own Name line in the desktop file.
        val safeTitle = game.title.replace('\n', ' ').replace('\r', ' ')
        // An existing shortcut is kept as the base, so both updateStoreDesktop calls work on its
        // current text.
        val base = if (shortcut.isFile) shortcut.readText() else ""
        val withDesktop = updateStoreDesktop(
            base,
            "Desktop Entry",
            linkedMapOf(
                "Name" to safeTitle,
                "Exec" to "wine " + SteamCatalog.desktopExecPath(windowsPath),
                "Type" to "Application",
                "Icon" to "${game.store.id}-${game.key}",
            ),
        )
        val withMetadata = updateStoreDesktop(
            withDesktop,
            "Extra Data",
            mapOf(
                "ludashiStore" to game.store.id,
                "storeGameId" to game.id.replace('\n', ' ').replace('\r', ' '),
            ),
        )
        atomicStoreFile(shortcut, withMetadata)
    }

    @Throws(IOException::class, JSONException::class)
    fun shortcut(context: Context, record: JSONObject): Shortcut {
        val container = ContainerManager(context).getContainerById(record.getInt("container"))
            ?: throw IllegalStateException("Container was removed")
        val file = File(record.getString("shortcut")).canonicalFile
        require(file.isFile && file.parentFile == container.desktopDir.canonicalFile)
        return Shortcut(container, file)
    }

    /**
     * Nothing is drawn when the container is gone. The icon is written to the 64-pixel icons
     * directory under the same store-key name that writeShortcut uses for Icon.
     */
    @Throws(FileNotFoundException::class)
    fun icon(context: Context, game: StoreGame, containerId: Int) {
        val container = ContainerManager(context).getContainerById(containerId) ?: return
        val source = File(context.cacheDir, "${game.store.id}-art/${game.key}.jpg")
        val cover = if (source.isFile) BitmapFactory.decodeFile(source.path) else null
        // Draw the cover art, or the store icon without it, onto a fixed square icon.
        val square = 64
        val bitmap = Bitmap.createBitmap(square, square, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (cover != null) {
            // With a null source rectangle, the whole cover is stretched to 64x64 without keeping
            // its aspect ratio.
            canvas.drawBitmap(
                cover,
                null,
                Rect(0, 0, square, square),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )
            cover.recycle()
        } else {
            context.getDrawable(game.store.icon)?.also {
                it.setBounds(0, 0, square, square)
                it.draw(canvas)
            }
        }
        val target = File(
            container.getIconsDir(square),
            "${game.store.id}-${game.key}.png",
        )
        target.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bitmap.recycle()
    }

    /**
     * The gate is held for the whole removal and released in finally. The record path must equal
     * the directory computed from store id and key, so a record cannot point the deletion
     * elsewhere.
     */
    fun uninstall(context: Context, record: JSONObject) {
        val game = StoreGame.parse(record.getJSONObject("game"))
        val containerId = record.getInt("container")
        if (!ContainerSessionGate.edit(containerId))
            throw IllegalStateException("Exit the container before uninstalling")
        try {
            val container = ContainerManager(context).getContainerById(containerId)
                ?: throw IllegalStateException("Container was removed")
            val directory = File(
                container.rootDir,
                ".wine/drive_c/Ludashi Games/${game.store.id}-${game.key}",
            ).canonicalFile
            require(File(record.getString("path")).canonicalFile == directory)
            if (!directory.deleteRecursively())
                throw IllegalStateException("Could not remove game files")
            // The shortcut must lie directly in the desktop directory before it is deleted. A
            // shortcut that is already missing is not an error.
            File(record.getString("shortcut")).canonicalFile.also { shortcut ->
                require(shortcut.parentFile == container.desktopDir.canonicalFile)
                shortcut.delete()
            }
            File(
                container.getIconsDir(64), "${game.store.id}-${game.key}.png",
            ).delete()
            // The record is deleted last, after the game files. If that delete fails, the files
            // are already gone but the record remains.
            if (!File(StoreSessions.records(context, game.store), "${game.key}.json").delete())
                throw IllegalStateException("Check failed.")
            StoreSessions.installed(context, game.store)
        } finally {
            ContainerSessionGate.edited(containerId)
        }
    }
}
