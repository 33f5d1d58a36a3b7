/*
 * Immutable snapshot of GOG library state: the game list, transfer and install records keyed by
 * game id, sign-in and loading flags, active download progress, and a revision counter that
 * `GogTransfers.remove` increments.
 */
package com.caltania.cmod.gog

import org.json.JSONObject

data class GogState(
    val games: List<GogGame> = emptyList(), val transfers: Map<String, JSONObject> = emptyMap(),
    val installed: Map<String, JSONObject> = emptyMap(),
    val signedIn: Boolean = false, val loading: Boolean = false, val error: String = "",
    val activeId: String = "", val stage: String = "", val done: Long = 0, val total: Long = 0,
    val speed: Long = 0, val busy: Boolean = false, val cancellable: Boolean = true,
    val revision: Int = 0,
)
