/*
 * Sorts Steam items by a numeric field of their owned-app JSON, found through the id parsed from
 * each shortcut path, in descending order with ties broken by name.
 */
package com.caltania.cmod.steam

import com.caltania.cmod.ui.library.LibraryItem
import org.json.JSONObject

/** The sort keys sortSteamLibrary understands; Name is plain name order. */
enum class SteamLibraryOrdering { Recent, Playtime, Name }

fun sortSteamLibrary(
    items: List<LibraryItem>,
    owned: Map<Int, JSONObject>,
    sort: String,
): List<LibraryItem> {
    // Items without a steam id or an owned entry score 0, so they come last in the descending
    // sorts.
    fun value(item: LibraryItem, key: String): Long {
        val appId = SteamLibrary.appId(item.shortcutPath)
        return appId?.let(owned::get)?.optLong(key) ?: 0L
    }
    // Sort is matched as a plain string; any value except Recent or Playtime, including Name,
    // sorts by name ascending.
    return when (sort) {
        "Recent" -> items.sortedWith(
            compareByDescending<LibraryItem> { value(it, "rtimeLastPlayed") }.thenBy { it.name },
        )
        "Playtime" -> items.sortedWith(
            compareByDescending<LibraryItem> { value(it, "playtimeForever") }.thenBy { it.name },
        )
        else -> items.sortedBy { it.name }
    }
}
