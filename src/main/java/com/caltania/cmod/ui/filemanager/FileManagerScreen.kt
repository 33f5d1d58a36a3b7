/*
 * Draws the file manager from a FileManagerModel and sends every user action to
 * FileManagerCallbacks. The only state kept here is local to the UI: the entry awaiting delete
 * confirmation, whether the drive menu is open, and each row's menu. The model is only read.
 * Changes come back as a new model published by the controller behind the callbacks. Deleting is
 * the one action confirmed here first; every other action calls its callback directly.
 */
package com.caltania.cmod.ui.filemanager

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R

/** The file manager: the drive with its usage, the folder's entries, and each entry's actions. */
@Composable
fun FileManagerScreen(model: FileManagerModel, callbacks: FileManagerCallbacks) {
    // The entry awaiting confirmation. Null means no dialog is shown.
    var deleting by remember { mutableStateOf<FileEntryUiModel?>(null) }
    Column(Modifier.fillMaxSize()) {
        DriveHeader(model, callbacks)
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The controller's up action stops at the drive root, so this button does nothing
            // there.
            IconButton(onClick = callbacks::onUpDir) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.ui_up_directory))
            }
            Text(
                model.currentPath,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The controller shows paste only while the copied or cut file still exists.
            if (model.pasteVisible) {
                IconButton(onClick = callbacks::onPasteClick) {
                    Icon(Icons.Outlined.ContentPaste, stringResource(android.R.string.paste))
                }
            }
        }
        HorizontalDivider()
        // In an empty folder the message box fills the column, and the list after it has no items
        // to draw.
        if (model.entries.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.ui_this_folder_is_empty))
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Entries are keyed by path, which is unique within one folder.
            items(model.entries, key = { it.path }) { entry ->
                EntryRow(entry, callbacks, onDelete = { deleting = entry })
            }
        }
    }
    // The dialog is cleared before the delete callback runs, so it closes even if the callback
    // publishes a new model.
    deleting?.let { entry ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(entry.name) },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    callbacks.onDeleteFile(entry.path)
                }) { Text(stringResource(R.string.remove)) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(stringResource(android.R.string.cancel)) } },
        )
    }
}

@Composable
private fun DriveHeader(model: FileManagerModel, callbacks: FileManagerCallbacks) {
    var choosing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(16.dp, 12.dp, 16.dp, 4.dp)) {
        Box {
            // Tapping the drive title opens the drive menu. The enclosing Box anchors the menu to
            // the title.
            Row(Modifier.clickable { choosing = true }, verticalAlignment = Alignment.CenterVertically) {
                Icon(iconOf(model.driveIcon), null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(model.driveTitle, style = MaterialTheme.typography.titleMedium)
                Icon(Icons.Outlined.ArrowDropDown, stringResource(R.string.drives))
            }
            DropdownMenu(expanded = choosing, onDismissRequest = { choosing = false }) {
                model.driveOptions.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Column {
                                // The drive currently open is tinted with the primary colour.
                                Text(option.title, color = if (option.selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                                Text(option.subtitle, style = MaterialTheme.typography.bodySmall)
                            }
                        },
                        onClick = {
                            choosing = false
                            callbacks.onDriveOptionSelected(option.id)
                        },
                    )
                }
            }
        }
        // storagePercent runs from 0 to 100 and is scaled to the 0 to 1 progress range; for
        // example, 37 becomes 0.37.
        LinearProgressIndicator(
            progress = { model.storagePercent / 100f },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        Text(model.storageUsedText, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun EntryRow(entry: FileEntryUiModel, callbacks: FileManagerCallbacks, onDelete: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    val context = LocalContext.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { if (entry.isDirectory) callbacks.onOpenDirectory(entry.path) else menu = true }
            .padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(iconOf(entry.icon), null, tint = if (entry.isDirectory) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(entry.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Size is shown only for files, since the controller reports 0 bytes for folders.
            if (!entry.isDirectory) {
                Text(Formatter.formatShortFileSize(context, entry.sizeBytes), style = MaterialTheme.typography.bodySmall)
            }
        }
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, null) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Pairs of label resource and action, in menu order. Run and add game are offered
                // only for executables.
                val actions = buildList {
                    if (entry.isExecutable) {
                        add(R.string.run to { callbacks.onRunFile(entry.path) })
                        add(R.string.ui_add_game to { callbacks.onAddGame(entry.path) })
                    }
                    add(android.R.string.copy to { callbacks.onCopyFile(entry.path) })
                    add(android.R.string.cut to { callbacks.onCutFile(entry.path) })
                    add(R.string.ui_rename to { callbacks.onRenameFile(entry.path) })
                    // Remove sets the screen's pending entry instead of deleting, so the
                    // confirmation dialog appears first.
                    add(R.string.remove to onDelete)
                }
                actions.forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = {
                        menu = false
                        action()
                    })
                }
            }
        }
    }
}

/**
 * The when is used as an expression, so every FileManagerIcon case needs a branch here.
 */
private fun iconOf(icon: FileManagerIcon): ImageVector =
    when (icon) {
        FileManagerIcon.FOLDER -> Icons.Outlined.Folder
        FileManagerIcon.FILE -> Icons.Outlined.InsertDriveFile
        FileManagerIcon.WINE -> Icons.Outlined.SportsEsports
        FileManagerIcon.INTERNAL_STORAGE -> Icons.Outlined.PhoneAndroid
        FileManagerIcon.SYSTEM_DRIVE -> Icons.Outlined.Storage
    }
