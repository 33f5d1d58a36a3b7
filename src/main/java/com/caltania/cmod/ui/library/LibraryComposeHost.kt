/*
 * Builds the Library tab's Compose UI from the shortcuts given to submitList plus the composable
 * store items. These are merged, kept by store bitmask, then reordered or filtered by the chosen
 * LibraryFilter. The result goes to a pager, or to an empty message under the same chip header.
 * The filter and storeMask are MutableState read during composition, so a chip click recomposes
 * with a freshly computed list.
 */
package com.caltania.cmod.ui.library

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.steam.SteamLibrary
import com.caltania.cmod.stores.LudashiStore
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr

fun filterLibraryItems(items: List<LibraryItem>, filter: LibraryFilter): List<LibraryItem> =
    when (filter) {
        // Booleans sort true above false, so installed items come first, and the stable sort keeps
        // their incoming order within each group.
        LibraryFilter.All -> items.sortedWith(compareByDescending<LibraryItem> { isInstalledLibraryItem(it) })
        LibraryFilter.Favorites -> items.filter { it.favorite }
        // Recent only reorders and drops nothing; equal lastRunAt values keep their incoming
        // order.
        LibraryFilter.Recent -> items.sortedByDescending { it.lastRunAt }
        // An item stays only if SteamLibrary.appId finds an id in its path.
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
 * Local shortcuts always count as installed. Store items count only when the container name ends
 * with "· Installed".
 */
fun isInstalledLibraryItem(item: LibraryItem): Boolean =
    (!item.shortcutPath.startsWith("steam://") && !item.shortcutPath.startsWith("gog://") && LudashiStore.fromPath(item.shortcutPath) == null) ||
        item.containerName.endsWith("· Installed")

/**
 * The Steam filter chip needs the feature enabled plus either a live sign-in or a saved account.
 */
fun steamLibraryFilterAvailable(
    enabled: Boolean,
    signedIn: Boolean,
    savedAccount: Boolean,
): Boolean = enabled && (signedIn || savedAccount)

/**
 * The Library tab's view: the filter and store chips over the pager of the games they leave (the
 * shortcuts given by submitList, then the stores' games). The
 * selection starts at the path saved in library_compose_state/selected_shortcut_path.
 */
class LibraryComposeHost(
    private val context: Context,
    private val callbacks: LibraryCallbacks,
    private val steamFilter: () -> Boolean,
    private val storeItems: @Composable () -> List<LibraryItem>,
) {
    private val items = mutableStateOf<List<LibraryItem>>(emptyList())
    val filter = mutableStateOf(LibraryFilter.All)
    /** local 1, Steam 2, GOG 4, itch 8. */
    val storeMask = mutableIntStateOf(1 or 2 or 4 or LudashiStore.ITCH.bit)
    // Read from preferences once, at construction; later changes travel through this state into
    // the pager.
    val selectedShortcutPath = mutableStateOf(
        context.getSharedPreferences("library_compose_state", Context.MODE_PRIVATE).getString("selected_shortcut_path", null),
    )

    fun createView(): ComposeView = ComposeView(context).apply {
        // The composition is kept across detach and reattach and is disposed only when the view
        // tree's lifecycle is destroyed.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            WinZTheme {
                CompositionLocalProvider(LocalArtworkMotion provides rememberArtworkMotionEnabled()) {
                    // Store masking runs before the filter. storeItems is invoked inside
                    // composition, so state it reads also triggers recomposition.
                    LibraryScreen(filterLibraryItems(filterLibraryStores(items.value + storeItems(), storeMask.intValue), filter.value), selectedShortcutPath, callbacks) {
                        LibraryFilters(filter, storeMask, steamFilter())
                    }
                }
            }
        }
    }

    fun submitList(value: List<LibraryItem>) {
        // Setting a new list instance is what makes the composition update. The copy keeps later
        // changes to the caller's list from reaching it unseen.
        items.value = value.toList()
    }
}

@Composable
private fun LibraryScreen(items: List<LibraryItem>, selectedShortcutPath: MutableState<String?>, callbacks: LibraryCallbacks, header: @Composable () -> Unit) {
    if (items.isNotEmpty()) {
        // The pager draws the header itself; the trailing lambda is left empty.
        LandscapePagerCore(items, selectedShortcutPath, callbacks, header) {}
        return
    }
    // The header stays visible when nothing matches, so the chips can still widen the selection.
    Column(Modifier.fillMaxSize().padding(horizontal = 26.dp, vertical = 12.dp)) {
        header()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(uiStr(R.string.no_items_to_display), style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
private fun LibraryFilters(filter: MutableState<LibraryFilter>, storeMask: androidx.compose.runtime.MutableIntState, steamFilter: Boolean) {
    // Steam maps to 0, which the label code treats as the literal "Steam" in place of a string
    // resource.
    val labels = mapOf(LibraryFilter.All to R.string.all, LibraryFilter.Favorites to R.string.favorites, LibraryFilter.Recent to R.string.ui_recent, LibraryFilter.Steam to 0)
    val stores = listOf(1 to uiStr(R.string.shortcuts), 2 to "Steam", 4 to "GOG", LudashiStore.ITCH.bit to LudashiStore.ITCH.title)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The Steam chip is left out unless steamFilter is true.
        LibraryFilter.entries.filter { it != LibraryFilter.Steam || steamFilter }.forEach { option ->
            FilterChip(selected = filter.value == option, onClick = { filter.value = option }, label = { Text(labels.getValue(option).let { if (it == 0) "Steam" else uiStr(it) }, color = Color.White) })
        }
        stores.forEach { (bit, label) ->
            FilterChip(
                selected = storeMask.intValue and bit != 0,
                onClick = { storeMask.intValue = storeMask.intValue xor bit },
                label = { Text(label, color = Color.White) },
            )
        }
    }
}
