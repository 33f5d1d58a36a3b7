/*
 * Renders a searchable itch.io catalog from the state flow exposed by ItchCatalog. The search
 * field, filter chips and tag dialog each build a new ItchBrowseQuery from the current one and
 * pass it to ItchCatalog.open, and the screen then redraws from whatever state that flow emits. A
 * featured query shows horizontal shelves read from state.sections, and any other query shows
 * state.games in an adaptive grid. Tapping a card runs openResult on the IO dispatcher and, on
 * success, starts StoreDetailActivity, with local opening and openError flags tracking that step
 * beside the catalog's own loading and error.
 */
package com.caltania.cmod.stores

import android.widget.ImageView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.bumptech.glide.Glide
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compose itch.io catalog: editorial shelves for the featured view, otherwise a grid of results.
 */
@Composable
fun ItchCatalogScreen(modifier: Modifier = Modifier) {
    // Captured once and shared by every catalog call, openResult and the detail launch below.
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, and every field the screen reads
    // (query, loading, error, sections, games) comes from this one snapshot.
    val state by ItchCatalog.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // remember has no key, so the field is seeded from state.query.search only on first
    // composition; later query changes do not overwrite text the user is typing.
    var search by remember { mutableStateOf(state.query.search) }
    var sortMenu by remember { mutableStateOf(false) }
    var priceMenu by remember { mutableStateOf(false) }
    var tagDialog by remember { mutableStateOf(false) }
    // Seeded the same way as search; it keeps its last typed text after the dialog is cancelled,
    // so reopening the dialog shows it again.
    var tag by remember { mutableStateOf(state.query.tag) }
    // True while a card open is in flight; it gates open() and also shows the progress bar.
    var opening by remember { mutableStateOf(false) }
    // Message of the last failed card open; empty means there is nothing to show.
    var openError by remember { mutableStateOf("") }

    val owner = LocalLifecycleOwner.current
    // Runs each time the screen reaches the resumed state.
    LaunchedEffect(owner) {
        // Keyed on owner, so a new owner restarts the loop; the block is cancelled when the
        // lifecycle drops below RESUMED and runs again on the next resume.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ItchCatalog.retryIfIdle(context)
        }
    }
    DisposableEffect(Unit) {
        onDispose { }
    }

    // Every filter passes a complete query copied from the current one, so changing one field
    // keeps the others, such as sort and price when a new search is submitted.
    fun show(query: ItchBrowseQuery) = ItchCatalog.open(context, query)
    fun open(game: StoreGame) {
        // Ignores taps while an earlier open is still running, so two openResult calls never run
        // in parallel.
        if (opening) return
        opening = true
        // Clears the previous failure so an old message is not shown next to a new attempt.
        openError = ""
        scope.launch {
            // The work runs on IO, and control then returns to the composition's scope, so the
            // state writes below happen on the UI thread.
            val result = withContext(Dispatchers.IO) { openResult(context, game) }
            // Reset before branching so that both success and failure make cards tappable again.
            opening = false
            if (result.isSuccess) {
                StoreDetailActivity.open(context, "itch", game.id)
            } else {
                // A failure whose exception has no message leaves openError empty, so the error
                // row stays hidden.
                openError = result.exceptionOrNull()?.message.orEmpty()
            }
        }
    }

    // The result lists below use weight(1f), so they take whatever height is left after the search
    // field, the chips and the status rows.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Typed text only reaches the catalog on submit, by the icon or the IME search key, and it
        // is trimmed first; editing alone starts no load.
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            label = { Text(uiStr(R.string.store_search_prompt)) },
            trailingIcon = {
                IconButton(onClick = { show(state.query.copy(search = search.trim())) }) {
                    Icon(Icons.Filled.Search, contentDescription = uiStr(R.string.store_search))
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                show(state.query.copy(search = search.trim()))
            }),
            singleLine = true,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // Selected whenever the query is featured; tapping it resets to a default
                // ItchBrowseQuery and also empties the local search and tag fields so they match.
                FilterChip(
                    selected = state.query.featured,
                    onClick = {
                        search = ""
                        tag = ""
                        show(ItchBrowseQuery())
                    },
                    label = { Text(uiStr(R.string.store_featured)) },
                )
            }
            item {
                Box {
                    AssistChip(
                        onClick = { sortMenu = true },
                        label = { Text("${uiStr(R.string.store_sort)}: ${sortLabel(state.query.sort)}") },
                        leadingIcon = { Icon(Icons.Filled.Sort, contentDescription = null) },
                    )
                    DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                        // The empty string is the default sort; sortLabel falls through to its
                        // else branch for it, so the menu entry reads as the popular label.
                        listOf("", "top-rated", "newest", "top-sellers", "new-and-popular").forEach { value ->
                            DropdownMenuItem(
                                text = { Text(sortLabel(value)) },
                                onClick = {
                                    sortMenu = false
                                    show(state.query.copy(search = search.trim(), sort = value))
                                },
                            )
                        }
                    }
                }
            }
            item {
                Box {
                    AssistChip(
                        onClick = { priceMenu = true },
                        label = { Text("${uiStr(R.string.store_filter_price)}: ${priceLabel(state.query.price)}") },
                        leadingIcon = { Icon(Icons.Filled.LocalOffer, contentDescription = null) },
                    )
                    DropdownMenu(expanded = priceMenu, onDismissRequest = { priceMenu = false }) {
                        // As with sort, the empty value means no price filter and is shown through
                        // priceLabel's else branch.
                        listOf("", "price-free", "on-sale", "store").forEach { value ->
                            DropdownMenuItem(
                                text = { Text(priceLabel(value)) },
                                onClick = {
                                    priceMenu = false
                                    show(state.query.copy(search = search.trim(), price = value))
                                },
                            )
                        }
                    }
                }
            }
            item {
                AssistChip(
                    onClick = { tagDialog = true },
                    label = { Text(state.query.tag.ifBlank { uiStr(R.string.store_filter_tag) }) },
                    leadingIcon = { Icon(Icons.Filled.Tag, contentDescription = null) },
                )
            }
        }
        // One bar covers both catalog loading and a card open in progress.
        if (state.loading || opening) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The catalog error wins: openError is shown only when state.error is blank.
        if (state.error.isNotBlank() || openError.isNotBlank()) {
            Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    state.error.ifBlank { openError },
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Calls open with force = true and no query; the same call backs the empty-grid
                // button below.
                TextButton(onClick = { ItchCatalog.open(context, force = true) }) {
                    Text(uiStr(R.string.store_retry))
                }
            }
        }
        if (state.query.featured) {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Fixed shelf order; each key is looked up in state.sections, and a missing or
                // empty entry produces no item, so only shelves with games appear.
                listOf(
                    "newest" to R.string.store_new_games,
                    "sale" to R.string.store_on_sale,
                    "free" to R.string.store_free_games,
                    "popular" to R.string.store_popular,
                ).forEach { (key, label) ->
                    val shelf = state.sections[key].orEmpty()
                    if (shelf.isNotEmpty()) {
                        // The shelf key is the item key, so each shelf keeps its identity and
                        // scroll position across updates.
                        item(key = key) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    uiStr(label),
                                    Modifier.padding(horizontal = 14.dp),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                LazyRow(
                                    contentPadding = PaddingValues(horizontal = 14.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // Lazy lists reject duplicate keys, so game ids must be unique
                                    // within one shelf.
                                    items(shelf, key = { it.id }) { game ->
                                        ItchCatalogCard(game, Modifier.width(180.dp)) { open(game) }
                                    }
                                }
                            }
                        }
                    }
                }
                // The empty message needs all three conditions: not loading, no error, and an
                // empty sections map.
                if (!state.loading && state.sections.isEmpty() && state.error.isBlank()) {
                    item { Text(uiStr(R.string.store_no_results), style = MaterialTheme.typography.bodySmall) }
                }
            }
        } else {
            // Adaptive cells fit as many columns of at least 160dp as the width allows. For
            // example, a 360dp width minus 28dp padding leaves 332dp, and (332 + 10) / (160 + 10)
            // gives 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by id like the shelves, so ids must be unique across state.games.
                items(state.games, key = { it.id }) { game ->
                    ItchCatalogCard(game) { open(game) }
                }
                // This footer always exists and spans the full row, but it draws only when loading
                // has ended with no games and no error; tapping it forces a reload.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    if (!state.loading && state.games.isEmpty() && state.error.isBlank()) {
                        TextButton(onClick = { ItchCatalog.open(context, force = true) }) {
                            Text(uiStr(R.string.store_no_results))
                        }
                    }
                }
            }
        }
    }
    if (tagDialog) {
        AlertDialog(
            onDismissRequest = { tagDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    tagDialog = false
                    search = ""
                    show(state.query.copy(search = "", tag = tag.trim()))
                }) { Text(uiStr(R.string.store_continue)) }
            },
            dismissButton = { TextButton(onClick = { tagDialog = false }) { Text(uiStr(R.string.store_cancel)) } },
            title = { Text(uiStr(R.string.store_filter_tag)) },
            text = {
                OutlinedTextField(
                    value = tag,
                    onValueChange = { tag = it },
                    label = { Text(uiStr(R.string.store_filter_tag)) },
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * Maps a sort code to its display string. Any value not listed, including the empty default, gets
 * the popular label.
 */
private fun sortLabel(value: String): String = uiStr(when (value) {
    "top-rated" -> R.string.store_top_rated
    "newest" -> R.string.store_new_games
    "top-sellers" -> R.string.store_top_sellers
    "new-and-popular" -> R.string.store_new_popular
    else -> R.string.store_popular
})

/**
 * Maps a price filter code to its label; the empty default and unknown codes show the any-price
 * label.
 */
private fun priceLabel(value: String): String = uiStr(when (value) {
    "price-free" -> R.string.store_free_games
    "on-sale" -> R.string.store_on_sale
    "store" -> R.string.store_paid_games
    else -> R.string.store_any_price
})

/**
 * Card with a fixed 23:13 image area, then a one-line title and a price line.
 */
@Composable
private fun ItchCatalogCard(game: StoreGame, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedCard(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(16.dp)) {
        // The ImageView is created once by factory; update runs again on recomposition, which
        // makes Glide load the current game.image into the same view.
        AndroidView(
            factory = { ctx -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
            modifier = Modifier
                .fillMaxWidth()
                .padding(6.dp)
                .aspectRatio(23f / 13f)
                .clip(RoundedCornerShape(12.dp)),
            onRelease = { view -> Glide.with(view.context.applicationContext).clear(view) },
            update = { view -> Glide.with(view).load(game.image).error(R.drawable.ic_itch).into(view) },
        )
        Column(
            Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(game.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            // The free flag takes priority over any price text. For example, with free false and
            // price "", the label falls back to the view-on-itch string.
            val price = when {
                game.metadata.optBoolean("free") -> uiStr(R.string.store_free)
                else -> game.metadata.optString("price").ifBlank { uiStr(R.string.store_view_on_itch) }
            }
            Text(
                price,
                color = if (game.metadata.optBoolean("free")) Color(0xFF72C696) else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
