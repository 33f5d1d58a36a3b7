/*
 * Draws the debug log console over a DebugLogState: a header row, then a lazy list of the buffered
 * lines in monospace. The header buttons change the shared state directly (pause flag, clear), and
 * the list stays pinned to the newest line through an effect keyed on the line count.
 */
package com.caltania.cmod.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R

/**
 * The debug log console: a title row with Pause/Resume, Clear and Close, then the buffered lines,
 * kept scrolled to the newest.
 */
@Composable
internal fun DebugLogContent(state: DebugLogState, onDismiss: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.logs), Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            // The button flips state.paused, and its label follows that flag, showing Resume while
            // paused.
            TextButton(onClick = { state.paused = !state.paused }) {
                Text(stringResource(if (state.paused) R.string.ui_resume else R.string.pause))
            }
            // Clear calls the state's own clear method; the list then redraws from the emptied
            // lines.
            TextButton(onClick = state::clear) { Text(stringResource(R.string.clear)) }
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_ui_close)) }
        }
        val list = rememberLazyListState()
        // Keyed on the line count, so every change in size jumps to the last index; with 120 lines
        // it scrolls to item 119. The empty check avoids scrolling to index -1 after a clear.
        LaunchedEffect(state.lines.size) { if (state.lines.isNotEmpty()) list.scrollToItem(state.lines.size - 1) }
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = list) {
            itemsIndexed(state.lines) { _, line ->
                Text(line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
