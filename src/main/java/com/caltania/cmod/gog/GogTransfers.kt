/*
 * Keeps one JSON snapshot per GOG transfer, both in `GogLibrary`'s shared state and as `<id>.json`
 * files under `filesDir/gog-transfers`. `load` rebuilds the map from disk. `save` writes to memory
 * first and then to disk. `remove` deletes the game's download folder and history, and it refuses
 * while the library state is `busy`.
 */
package com.caltania.cmod.gog

import android.content.Context
import android.util.Log
import com.caltania.cmod.storage.StorageScanner
import com.caltania.cmod.stores.StoreDownloadPreferences
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal object GogTransfers {
    /**
     * Calls `mkdirs` on every access, so callers never need to create the folder first.
     */
    private fun directory(context: Context): File = File(context.filesDir, "gog-transfers").apply { mkdirs() }

    // Transfers that were running when the app stopped are restored as paused.
    fun load(context: Context): Map<String, JSONObject> = directory(context).listFiles().orEmpty()
        .filter { it.extension == "json" }.mapNotNull { file -> runCatching {
            JSONObject(file.readText()).also {
                // A file is kept only when the id inside its JSON matches its file name, so a file
                // `42.json` holding game 7 is discarded.
                require(GogGame.parse(it).id == file.nameWithoutExtension)
                if (it.optString("status") in setOf("preparing", "downloading", "installing")) it.put("status", "paused")
            }
        }.getOrNull()?.let { file.nameWithoutExtension to it } }.toMap()

    fun save(context: Context, game: GogGame, status: String, done: Long, total: Long, container: Int, installer: String, error: String = "") {
        val snapshot = game.json().put("status", status).put("done", done).put("total", total)
            .put("container", container).put("installer", installer).put("error", error).put("updated", System.currentTimeMillis())
        // Memory is updated before the disk write, so when the write fails the in-memory snapshot
        // still holds and only a warning is logged.
        GogLibrary.mutable.update { it.copy(transfers = it.transfers + (game.id to snapshot)) }
        runCatching { GogLibrary.atomic(File(directory(context), "${game.id}.json"), snapshot.toString()) }
            .onFailure { Log.w("GOG", "Could not persist download history", it) }
    }

    fun remove(context: Context, id: String) {
        // The id must parse as a `Long` above zero; `"0"`, `"-3"` and `"abc"` all throw
        // `IllegalArgumentException`.
        require(id.toLongOrNull()?.let { it > 0 } == true)
        check(!GogLibrary.state.value.busy) { "Finish or pause the GOG download first" }
        val files = File(StoreDownloadPreferences.folder(context, "gog"), id)
        require(!Files.isSymbolicLink(files.toPath())) { "Unsafe download directory" }
        if (files.exists()) {
            StorageScanner.clear(files)
            // `File.delete` fails on a non-empty directory, so this check throws unless the
            // `StorageScanner.clear` call has emptied it.
            check(files.delete()) { "Cannot delete GOG download files" }
        }
        val history = File(directory(context), "$id.json")
        // A history file that is already missing counts as success.
        check(!history.exists() || history.delete()) { "Cannot remove download history" }
        GogLibrary.mutable.update { it.copy(transfers = it.transfers - id, revision = it.revision + 1) }
    }
}
