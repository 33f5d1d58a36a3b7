/*
 * Immutable state of one store's games, sign-in and transfer progress; holders replace it with
 * copy(), as StoreTransfers.save does when adding a transfer.
 */
package com.caltania.cmod.stores

import org.json.JSONObject

data class StoreSnapshot(
    val games: List<StoreGame> = emptyList(),
    val transfers: Map<String, JSONObject> = emptyMap(),
    val installed: Map<String, JSONObject> = emptyMap(),
    val signedIn: Boolean = false,
    val loading: Boolean = false,
    val error: String = "",
    val busy: Boolean = false,
    val active: String = "",
    val stage: String = "",
    val done: Long = 0,
    val total: Long = 0,
    val speed: Long = 0,
    val revision: Int = 0,
)
