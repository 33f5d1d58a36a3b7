/*
 * Draws the container list: a lazy column of cards, each with the container's name, summary line
 * and root path, and a row of action buttons. Each button passes its card's container id to the
 * matching ContainersCallbacks method, and the screen keeps no state of its own. A floating Add
 * button appears over the list in landscape only.
 */
package com.caltania.cmod.ui.containers

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.theme.destructiveColor
import com.caltania.cmod.ui.uiStr

/**
 * The containers list: one card per container with its name, Wine version, screen size, renderer
 * and root path, and its actions. In landscape, where the toolbar has no add action, an Add
 * button calls onAdd.
 */
@Composable
fun ContainersScreen(
    containers: List<ContainerUiModel>,
    callbacks: ContainersCallbacks,
) {
    // A Box lets the floating button lie over the bottom-end corner of the list.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by id keeps each card tied to its container when the list changes. Lazy lists
            // reject duplicate keys, so ids must be unique.
            items(containers, key = { it.id }) { item -> ContainerCard(item, callbacks) }
        }
        // Orientation comes from the current configuration, so a rotation recomposes this and
        // shows or hides the button.
        if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ExtendedFloatingActionButton(
                onClick = callbacks::onAdd,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) { Text(uiStr(R.string.add)) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ContainerCard(item: ContainerUiModel, callbacks: ContainersCallbacks) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(item.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Blank values are dropped before joining, so no separator doubles up. For example,
            // "", "1280x720" and "Vulkan" give "1280x720  ·  Vulkan".
            Text(
                listOf(item.wineVersion, item.screenSize, item.renderer).filter { it.isNotBlank() }.joinToString("  ·  "),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Long root paths are cut to one line with an ellipsis.
            Text(item.rootPath, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // FlowRow wraps the five buttons onto more lines when the card is too narrow.
            FlowRow {
                TextButton(onClick = { callbacks.onRun(item.id) }) { Text(uiStr(R.string.run)) }
                TextButton(onClick = { callbacks.onEdit(item.id) }) { Text(uiStr(R.string.edit)) }
                TextButton(onClick = { callbacks.onDuplicate(item.id) }) { Text(uiStr(R.string.duplicate)) }
                TextButton(onClick = { callbacks.onStorage(item.id) }) { Text(uiStr(R.string.storage)) }
                // Remove calls the callback directly; any confirmation is left to the callback.
                TextButton(onClick = { callbacks.onRemove(item.id) }) { Text(uiStr(R.string.remove), color = destructiveColor()) }
            }
        }
    }
}
