/*
 * Holds one game from a store and converts it to and from JSON, with parse reading back the keys
 * json writes.
 */
package com.caltania.cmod.stores

import android.net.Uri
import org.json.JSONObject

data class StoreGame(
    val store: LudashiStore,
    val id: String,
    val title: String,
    val image: String = "",
    val metadata: JSONObject = JSONObject(),
) {
    /**
     * The first 32 hex characters of the id's SHA-256 digest, so equal ids give equal keys.
     */
    val key: String = storeHash(id).take(32)
    val uri: String = "${store.id}://" + Uri.encode(id)
    fun json(): JSONObject = JSONObject().put("store", store.id).put("id", id).put("title", title).put("image", image).put("metadata", metadata)

    companion object {
        fun parse(json: JSONObject): StoreGame {
            val store = LudashiStore.find(json.getString("store")) ?: error("Unknown store")
            val id = json.getString("id")
            // Blank ids, and ids of 4096 or more characters, throw IllegalArgumentException.
            require(id.isNotBlank() && id.length < 4096)
            return StoreGame(store, id, json.getString("title"), json.optString("image"), json.optJSONObject("metadata") ?: JSONObject())
        }
    }
}
