/*
 * Renders a landscape library screen with the selected item's artwork as a full-screen backdrop
 * under two darkening gradients, a horizontal pager of cover cards, and the selected item's name,
 * environment label and Open/Run actions beside it. The pager page and the shared
 * selectedShortcutPath state are synced both ways: one effect scrolls the pager when the selection
 * changes, and another writes the settled page back to that state and to shared preferences when a
 * scroll ends. While shown, it keeps the landscape chrome hidden and locks the activity's drawer
 * closed, then unlocks the drawer on dispose. All artwork goes through PagerImage, which shows a
 * cached bitmap at once and loads the file on the IO dispatcher.
 */
package com.caltania.cmod.ui.library

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.drawerlayout.widget.DrawerLayout
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.ui.KeepLandscapeChromeHidden
import com.caltania.cmod.ui.uiStr
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * items must not be empty, because the selected item is read by index from a range built on
 * items.indices.
 */
@Composable
internal fun LandscapePagerCore(
    items: List<LibraryItem>,
    selectedShortcutPath: MutableState<String?>,
    callbacks: LibraryCallbacks,
    header: @Composable (() -> Unit),
    footerActions: @Composable (LibraryItem.() -> Unit),
) {
    // indexOfFirst returns -1 when no item matches, which is coerced to page 0. For example, items
    // [a, b, c] with selection c gives 2, and an unknown selection gives 0. The value only sets
    // initialPage, so later selection changes reach the pager through the LaunchedEffect below,
    // not through this.
    val desiredIndex = remember(items, selectedShortcutPath.value) {
        items.indexOfFirst { it.shortcutPath == selectedShortcutPath.value }.coerceAtLeast(0)
    }
    val pagerState = rememberPagerState(
        initialPage = desiredIndex,
        pageCount = { items.size },
    )
    // The clamp covers currentPage running past a shrunk list, so page 4 of a three-item list
    // reads item 2. With an empty list the range is empty and coerceIn throws.
    val selectedItem = items[pagerState.currentPage.coerceIn(items.indices)]
    val itemProfile = libraryEnvironmentLabel(selectedItem)
    // Outside a MainActivity this is null, so the chrome helper gets null and the drawer effect
    // finds no view and changes nothing.
    val activity = LocalContext.current as? MainActivity
    KeepLandscapeChromeHidden(activity)
    // The drawer stays locked closed only while this composable is in the tree. On dispose it is
    // set to UNLOCKED, not to whatever mode it had before.
    DisposableEffect(activity) {
        val drawerLayout = activity?.findViewById<DrawerLayout?>(R.id.DrawerLayout)?.also {
            it.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
        onDispose {
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    // Keep the pager and the selection in sync in both directions: selection
    // changes scroll the pager, and settled swipes push the selected shortcut
    // back to the selection.
    val itemIds = items.map { it.id }
    // This reruns when the item ids or the selection change. It does nothing when the selection
    // matches no item, when the pager is already on that page, or while a scroll is in progress,
    // so it never fights a drag.
    LaunchedEffect(itemIds, selectedShortcutPath.value) {
        val targetIndex = items.indexOfFirst { it.shortcutPath == selectedShortcutPath.value }
        if (targetIndex >= 0 &&
            !pagerState.isScrollInProgress &&
            pagerState.currentPage != targetIndex
        ) {
            pagerState.scrollToPage(targetIndex)
        }
    }
    // The collector below runs for the life of pagerState, so it reads the list through this
    // updated state and not the list captured when the effect started.
    val currentItems by rememberUpdatedState(items)
    // The application context is used so the long-running collector does not hold on to the
    // activity.
    val context = LocalContext.current.applicationContext
    LaunchedEffect(pagerState) {
        // Set once a scroll has started, so the selection is only written back
        // when that scroll ends.
        var scrolled = false
        // After distinctUntilChanged, only a true-to-false change that follows a true counts as
        // the end of a scroll. That includes the scrollToPage call above, which then writes back
        // the same selection.
        snapshotFlow { pagerState.isScrollInProgress }
            .distinctUntilChanged()
            .collect { isScrolling ->
                if (isScrolling) {
                    scrolled = true
                } else if (scrolled) {
                    scrolled = false
                    // If the list shrank and settledPage is now out of range, nothing is written.
                    // The flag has already been reset for the next scroll.
                    val settledItem = currentItems.getOrNull(pagerState.settledPage) ?: return@collect
                    selectedShortcutPath.value = settledItem.shortcutPath
                    // The settled shortcut is also saved to preferences. apply() writes it
                    // asynchronously, so a read made right after may not see it yet.
                    context.getSharedPreferences("library_compose_state", Context.MODE_PRIVATE)
                        .edit()
                        .putString("selected_shortcut_path", settledItem.shortcutPath)
                        .apply()
                }
            }
    }

    val selectedItemId = selectedItem.id
    // Keyed on the item id, so artwork is requested once each time a different item becomes
    // selected. Only the missing kinds are requested, each with its own call.
    LaunchedEffect(selectedItemId) {
        if (selectedItem.coverPath == null) {
            callbacks.onArtworkNeeded(selectedItem.shortcutPath, "cover")
        }
        if (selectedItem.bannerPath == null) {
            callbacks.onArtworkNeeded(selectedItem.shortcutPath, "banner")
        }
    }

    // Layers from back to front: the artwork backdrop, a left-to-right darkening gradient, a
    // top-and-bottom darkening gradient, then the header, pager and details column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            // Clip the hero tree so artwork can never paint outside its frame.
            .clipToBounds()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The backdrop and every mounted page card load through PagerImage and
        // share its bitmap cache.
        PagerImage(
            path = userArtworkPath(selectedItem) ?: selectedItem.bannerPath ?: selectedItem.coverPath,
            fallback = selectedItem.fallbackIcon,
            modifier = Modifier.fillMaxSize().kenBurns(
                zoom = 0.04f,
                pan = 0.5f,
            ),
        )

        // Darkest at the left edge (alpha 0.84), fading to 0.20 at the right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.84f),
                            Color.Black.copy(alpha = 0.48f),
                            Color.Black.copy(alpha = 0.20f),
                        ),
                    ),
                ),
        )
        // Lightly darkens the top, leaves the middle clear and strongly darkens the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.18f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.72f),
                        ),
                    ),
                ),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 26.dp, vertical = 12.dp),
        ) {
            header()
            Spacer(Modifier.size(9.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The available width is measured here so the pager's end padding can be derived
                // from it.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1.16f)
                        .fillMaxHeight(),
                ) {
                    val pageWidth = 214.dp
                    // The leftover width becomes end padding, so the start-snapped page leaves
                    // room for the following cards. With 400dp available, the padding is 400 - 214
                    // - 8 = 178dp. Below 230dp it stays at the 8dp floor.
                    val trailingPeek = (maxWidth - pageWidth - 8.dp).coerceAtLeast(8.dp)
                    // Two extra pages are composed on each side of the viewport. Swiping is off
                    // when there is a single item. The key falls back to a page-based string when
                    // a page index outlives the list.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 8.dp, end = trailingPeek),
                        pageSize = PageSize.Fixed(pageWidth),
                        beyondViewportPageCount = 2,
                        pageSpacing = 6.dp,
                        verticalAlignment = Alignment.CenterVertically,
                        userScrollEnabled = items.size > 1,
                        key = { page -> items.getOrNull(page)?.id ?: "stale-library-page-$page" },
                        snapPosition = SnapPosition.Start,
                    ) { page ->
                        val item = items.getOrNull(page) ?: return@HorizontalPager
                        // The distance is how far this page is from the current scroll position,
                        // clamped to 1. For example, with currentPage 3 and an offset of 0.25,
                        // page 4 gets 0.75, so scale 0.775 and inactive, while page 3 gets 0.25,
                        // so scale 0.925 and active.
                        val pageDistance = abs(
                            pagerState.currentPage - page + pagerState.currentPageOffsetFraction
                        ).coerceIn(0f, 1f)
                        val scale = 1f - (0.30f * pageDistance)
                        val active = pageDistance < 0.5f
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Clicking any card opens that card's own item, which need not be the
                            // selected one.
                            Surface(
                                onClick = { callbacks.onOpen(item.shortcutPath) },
                                modifier = Modifier
                                    .size(width = 206.dp, height = 322.dp)
                                    .scale(scale),
                                shape = RoundedCornerShape(16.dp),
                                color = Color.Black.copy(alpha = 0.30f),
                                border = BorderStroke(
                                    width = if (active) 2.dp else 1.dp,
                                    color = Color.White.copy(alpha = if (active) 0.88f else 0.20f),
                                ),
                            ) {
                                // Cards prefer the cover, then the banner, then the icon, while
                                // the backdrop prefers the banner, then the cover. Both put user
                                // artwork first.
                                PagerImage(
                                    path = userArtworkPath(item)
                                        ?: item.coverPath
                                        ?: item.bannerPath
                                        ?: item.iconPath,
                                    fallback = item.fallbackIcon,
                                    modifier = Modifier.fillMaxSize().kenBurns(
                                        zoom = 0.05f,
                                        periodMs = 18_000,
                                        intensity = if (active) 1f else 0f,
                                    ),
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.width(26.dp))
                Column(modifier = Modifier.weight(0.9f)) {
                    Text(
                        text = selectedItem.name,
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = itemProfile,
                        color = Color.White.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.size(13.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Open and Run act on the item under currentPage, which can move ahead of
                        // selectedShortcutPath until a scroll settles.
                        Surface(
                            onClick = { callbacks.onOpen(selectedItem.shortcutPath) },
                            shape = RoundedCornerShape(11.dp),
                            color = Color.White.copy(alpha = 0.20f),
                            contentColor = Color.White,
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.22f)),
                        ) { Text(uiStr(R.string.steam_ui_open), Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) }
                        Surface(
                            onClick = { callbacks.onRun(selectedItem.shortcutPath) },
                            modifier = Modifier.size(44.dp),
                            shape = CircleShape,
                            color = Color.Black.copy(alpha = 0.62f),
                            contentColor = Color.White,
                        ) { Icon(Icons.Filled.PlayArrow, uiStr(R.string.run), Modifier.padding(10.dp)) }
                        // The caller's extra actions run with the selected item as receiver and
                        // sit in the same row.
                        selectedItem.footerActions()
                    }
                }
            }
        }
    }

}

/**
 * User artwork is recognised only by an icon path ending in .user.png, compared without case. Any
 * other icon path gives null, so callers move on to their other paths.
 */
private fun userArtworkPath(item: LibraryItem): String? =
    item.iconPath?.takeIf { it.endsWith(".user.png", ignoreCase = true) }

@Composable
// Shows the cached bitmap for the path right away (re-keyed whenever the cache
// revision changes), then loads the file off the main thread, falling back to
// the given bitmap.
private fun PagerImage(path: String?, fallback: Bitmap?, modifier: Modifier) {
    val imageRevision = LibraryImageCache.revision
    // The key is recomputed only when the cache revision or the path changes.
    val imageKey = remember(imageRevision, path) { LibraryImageCache.keyFor(path) }
    // This only peeks the cache, so on a miss the fallback, or nothing, is shown until the load
    // finishes.
    val initial = LibraryImageCache.peek(imageKey) ?: fallback
    // Loading restarts when imageKey or fallback changes, and imageKey already follows the path.
    val bitmap by produceState(initialValue = initial, imageKey, fallback) {
        value = withContext(Dispatchers.IO) {
            // A null path, or one that is not an existing regular file, skips loading and yields
            // the fallback. So does a load that returns null.
            val file = path?.takeIf { File(it).isFile }
            file?.let(LibraryImageCache::load) ?: fallback
        }
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap!!.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        // When there is neither a bitmap nor a fallback, this placeholder takes the caller's
        // modifier, so it keeps the same size and effects as the image.
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    }
}
