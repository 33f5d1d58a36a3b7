/*
 * Keeps each store's transfer history as one JSON file per game key and mirrors every save into
 * that store's shared snapshot. save updates in-memory state first, then writes the file
 * atomically, logging instead of throwing if the disk write fails. load rebuilds the map from disk
 * and silently skips unreadable or mismatched files.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal object StoreTransfers {
    /**
     * mkdirs runs on every call, so load and save work before any transfer file exists.
     */
    private fun directory(context: Context, store: LudashiStore) =
        File(StoreSessions.root(context, store), "transfers").apply { mkdirs() }

    // Transfers that were running when the app stopped are restored as paused.
    fun load(context: Context, store: LudashiStore): Map<String, JSONObject> =
        directory(context, store).listFiles().orEmpty()
            .filter { it.extension == "json" }
            .mapNotNull { runCatching {
                val transfer = JSONObject(it.readText())
                val game = StoreGame.parse(transfer.getJSONObject("game"))
                // Rejects files whose embedded game is from another store or whose key differs
                // from the file name; the failure makes runCatching drop that file.
                require(game.store == store && game.key == it.nameWithoutExtension)
                if (transfer.optString("status") in listOf("preparing", "downloading", "installing"))
                    transfer.put("status", "paused")
                it.nameWithoutExtension to transfer
            }.getOrNull() }.toMap()

    fun save(context: Context, game: StoreGame, status: String, done: Long, total: Long, container: Int, upload: String, error: String = "") {
        val transfer = JSONObject().put("game", game.json()).put("status", status).put("done", done)
            .put("total", total).put("container", container).put("upload", upload).put("error", error)
            .put("updated", System.currentTimeMillis())
        StoreSessions.state(game.store).update { current -> current.copy(transfers = current.transfers + (game.key to transfer)) }
        runCatching { atomicStoreFile(File(directory(context, game.store), "${game.key}.json"), transfer.toString()) }
            .onFailure { Log.w("StoreTransfer", "Could not persist transfer history", it) }
    }
}
