/*
 * Stores one JSON envelope per positive account id holding version 2, the account, the save time,
 * the snapshot and the metadata. read returns null on any failure, including a version or account
 * mismatch. write renders to a temporary file and renames it over the final name, and fails
 * through check if either step fails.
 */
package com.caltania.cmod.steam

import java.io.File
import org.json.JSONObject

/** Account-scoped cache of the Steam library, replaced atomically on write. */
class SteamLibraryCache(private val root: File) {
    data class Entry(val snapshot: String, val metadata: String, val savedAt: Long) {
        /**
         * Fresh for under six hours, and a savedAt in the future is never fresh: saved at 0, now
         * 21,600,000 ms is exactly six hours and already stale.
         */
        fun fresh(now: Long): Boolean = now >= savedAt && now - savedAt < 6 * 60 * 60 * 1_000L
    }

    fun read(account: Long): Entry? = runCatching {
        require(account > 0)
        val value = JSONObject(File(root, "$account.json").readText())
        require(value.getInt("version") == 2 && value.getLong("account") == account)
        Entry(value.getJSONObject("snapshot").toString(), value.getString("metadata"), value.getLong("savedAt"))
    }.getOrNull()

    fun write(account: Long, snapshot: String, metadata: String, now: Long) {
        require(account > 0)
        val value = JSONObject().put("version", 2).put("account", account)
            .put("savedAt", now).put("snapshot", JSONObject(snapshot)).put("metadata", metadata)
        check(root.isDirectory || root.mkdirs())
        val temporary = File(root, "$account.tmp")
        temporary.writeText(value.toString())
        check(temporary.renameTo(File(root, "$account.json")))
    }
}
