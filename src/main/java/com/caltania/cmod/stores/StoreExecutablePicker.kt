/*
 * Shows a Compose dialog where the user picks one executable path and passes it to select.
 * StoreExecutablePicker keeps two pieces of local state, the show-all toggle and the chosen path.
 * It orders and filters the paths through StoreExecutables and draws each shown path as an
 * ExecutableRow. While busy is true, dismissing, cancelling, confirming and row selection are all
 * disabled, and a progress bar appears under the list.
 */
package com.caltania.cmod.stores

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
internal fun StoreExecutablePicker(
    title: String,
    paths: List<String>,
    current: String,
    busy: Boolean,
    close: () -> Unit,
    select: (String) -> Unit,
) {
    // remember has no keys, so the toggle survives recomposition but starts off again each time
    // the dialog enters composition.
    val showAll = remember { mutableStateOf(false) }
    // Set once, from current or, when current is blank, from StoreExecutables.default; later
    // changes to current or paths do not reset it, and the confirm button stays disabled while the
    // value is not in paths.
    val chosen = remember {
        mutableStateOf(current.ifBlank { StoreExecutables.default(paths, title) })
    }
    // Recomputed only when title or paths change.
    val ordered = remember(title, paths) { StoreExecutables.ordered(paths, title) }
    // Helper executables stay hidden unless "show all" is on or one is the current choice.
    val shown = remember(ordered, showAll.value, current) {
        // The chosen path can become hidden: pick a helper with show-all on, then turn it off, and
        // its row disappears while chosen still holds it and confirm stays enabled.
        ordered.filter { showAll.value || !StoreExecutables.helper(it) || it == current }
    }
    // Taps outside the dialog and the back gesture do nothing while busy.
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        confirmButton = {
            Button(
                onClick = { select(chosen.value) },
                enabled = !busy && chosen.value in paths,
            ) { Text(uiStr(R.string.use_game)) }
        },
        dismissButton = {
            TextButton(
                onClick = close,
                enabled = !busy,
            ) { Text(uiStr(R.string.common_cancel)) }
        },
        title = { Text(uiStr(R.string.store_choose_executable)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = showAll.value,
                        onCheckedChange = { showAll.value = it },
                    )
                    Text(
                        uiStr(R.string.store_show_all_executables),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // weight with fill = false lets the list shrink below the 420dp cap instead of
                // stretching, so the checkbox row and progress bar stay in the column.
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    // The path is the item key, so paths must not repeat; LazyColumn rejects
                    // duplicate keys.
                    items(shown, key = { it }) { path ->
                        ExecutableRow(
                            path = path,
                            selected = chosen.value == path,
                            enabled = !busy,
                            onSelect = { chosen.value = path },
                        )
                    }
                    // Appears when paths is empty or the filter hides every entry, for example
                    // when all are helpers and show-all is off.
                    if (shown.isEmpty()) {
                        item {
                            Text(
                                uiStr(R.string.store_no_executables),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                if (busy) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
    )
}

/** One executable of the picker: a radio button with the path, the whole row selects it. */
@Composable
internal fun ExecutableRow(path: String, selected: Boolean, enabled: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, enabled = enabled, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the row's selectable modifier takes the click, giving one touch
        // target for the whole row.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(path, style = MaterialTheme.typography.bodySmall)
    }
}
