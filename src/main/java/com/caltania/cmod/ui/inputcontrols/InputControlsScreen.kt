/*
 * Lists the control profiles and turns each user action into a call on InputControlsCallbacks,
 * leaving the work itself to the caller. Tapping a row or its edit icon opens the editor, and the
 * copy icon duplicates the profile. Adding and removing first go through a confirmation dialog,
 * driven by two pieces of local state. The list redraws only when a new InputControlsModel is
 * passed in.
 */
package com.caltania.cmod.ui.inputcontrols

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.theme.WinZShapes

/** The control profiles: open one in the editor, duplicate or remove it, or add a new one. */
@Composable
fun InputControlsScreen(model: InputControlsModel, callbacks: InputControlsCallbacks) {
    // adding shows the name dialog; removing holds the profile awaiting confirmation, or null when
    // no removal is pending.
    var adding by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<InputControlsModel.Profile?>(null) }
    Box(Modifier.fillMaxSize()) {
        // The empty message sits behind the list, so no branch is needed to hide the list.
        if (model.profiles.isEmpty()) {
            Text(stringResource(R.string.no_profile_found), Modifier.align(Alignment.Center))
        }
        // The 88dp bottom padding lets the last row scroll clear of the floating add button.
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each row's state with its profile when profiles are added or
            // removed.
            items(model.profiles, key = { it.id }) { profile ->
                Surface(
                    onClick = { callbacks.onEdit(profile.id) },
                    shape = WinZShapes.medium,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(profile.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        IconButton(onClick = { callbacks.onEdit(profile.id) }) {
                            Icon(Icons.Outlined.Edit, stringResource(R.string.edit))
                        }
                        IconButton(onClick = { callbacks.onDuplicate(profile.id) }) {
                            Icon(Icons.Outlined.ContentCopy, stringResource(R.string.duplicate))
                        }
                        // Removal only records the profile here; the callback runs after the
                        // dialog confirms it.
                        IconButton(onClick = { removing = profile }) {
                            Icon(Icons.Outlined.Delete, stringResource(R.string.remove))
                        }
                    }
                }
            }
        }
        ExtendedFloatingActionButton(
            onClick = { adding = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            icon = { Icon(Icons.Outlined.Add, null) },
            text = { Text(stringResource(R.string.add)) },
        )
    }
    if (adding) {
        // This name state lives inside the if, so it is dropped when the dialog closes and each
        // opening starts empty; the confirmed name is trimmed.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text(stringResource(R.string.do_you_want_to_add_a_new_profile)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.profile_name)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                // A profile needs a name to be told apart in the list.
                TextButton(onClick = {
                    adding = false
                    callbacks.onAdd(name.trim())
                }, enabled = name.isNotBlank()) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text(stringResource(android.R.string.cancel)) } },
        )
    }
    // The dialog stays up while a profile is pending, and either button or a dismiss clears it;
    // confirming clears it before calling onRemove.
    removing?.let { profile ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text(profile.name) },
            text = { Text(stringResource(R.string.do_you_want_to_remove_this_profile)) },
            confirmButton = {
                TextButton(onClick = {
                    removing = null
                    callbacks.onRemove(profile.id)
                }) { Text(stringResource(R.string.remove)) }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(stringResource(android.R.string.cancel)) } },
        )
    }
}
