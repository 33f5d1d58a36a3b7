package com.caltania.cmod.ui.library

import com.caltania.cmod.steam.SteamLibrary
import com.caltania.cmod.stores.LudashiStore

fun filterLibraryItems(items: List<LibraryItem>, filter: LibraryFilter): List<LibraryItem> =
    when (filter) {
        // The sort is stable, so installed items move to the front and each group keeps its
        // incoming order.
        LibraryFilter.All -> items.sortedWith(compareByDescending<LibraryItem> { isInstalledLibraryItem(it) })
        LibraryFilter.Favorites -> items.filter { it.favorite }
        LibraryFilter.Recent -> items.sortedByDescending { it.lastRunAt }
        LibraryFilter.Steam -> items.filter { SteamLibrary.appId(it.shortcutPath) != null }
    }

/**
 * Filter library items by a store bitmask.
 * Steam entries are recognized by the `steam://` path prefix (bit 2), GOG by
 * `gog://` (bit 4), all others inspected via [LudashiStore.fromPath].
 */
fun filterLibraryStores(items: List<LibraryItem>, mask: Int): List<LibraryItem> =
    items.filter { item ->
        val bit = when {
            item.shortcutPath.startsWith("steam://") -> 2
            item.shortcutPath.startsWith("gog://") -> 4
            else -> LudashiStore.fromPath(item.shortcutPath)?.bit
        } ?: 1 // paths without a known store use bit 1
        (mask and bit) != 0
    }

/**
 * An item counts as installed when its path belongs to no store, or when its container name ends
 * with "· Installed".
 */
fun isInstalledLibraryItem(item: LibraryItem): Boolean =
    (!item.shortcutPath.startsWith("steam://") && !item.shortcutPath.startsWith("gog://") && LudashiStore.fromPath(item.shortcutPath) == null) ||
        item.containerName.endsWith("· Installed")

/**
 * A saved account is enough even without a live sign-in.
 */
fun steamLibraryFilterAvailable(
    enabled: Boolean,
    signedIn: Boolean,
    savedAccount: Boolean,
): Boolean = enabled && (signedIn || savedAccount)
