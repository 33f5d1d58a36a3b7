/*
 * Shows a storage usage screen with a total, per-category sizes and, inside a category, its
 * entries largest first. It also exports and imports a tar backup of chosen parts and removes
 * single entries after confirmation. Screen keeps its UI state in remembered state holders and
 * reads their delegated values itself. It passes the holder objects to helper classes so
 * coroutines can update the screen. A scan restarts whenever refreshToken changes, and a working
 * flag, set before any coroutine is launched, disables back, close, refresh and most dialog
 * buttons until it is cleared.
 */
package com.caltania.cmod.storage

import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.caltania.cmod.R
import com.caltania.cmod.steam.ImmersiveSteamActivity
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.launch

/**
 * Hosts the storage screen on top of ImmersiveSteamActivity and exposes blocking backup and
 * restore entry points over StorageBackup.
 */
class StorageActivity : ImmersiveSteamActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WinZTheme { StorageActivityContent(this)() } }
    }

    // Blocking: the archive wrapper runs them on the IO dispatcher.
    fun backup(uri: Uri, parts: Set<BackupPart>) = StorageBackup.backup(this, uri, parts) {}

    /**
     * Like backup, it passes an empty trailing lambda to StorageBackup, so nothing on this side
     * reacts to that callback.
     */
    fun restore(uri: Uri, parts: Set<BackupPart>) = StorageBackup.restore(this, uri, parts) {}

    /**
     * Each piece of state is kept twice: the MutableState object, which helper classes write to,
     * and a delegated local for reading it here. Writes through either one trigger recomposition.
     */
    @Composable
    internal fun Screen() {
        // Starts from StorageRepository.cached, so an earlier result can be shown at once. When it
        // is null and a scan is loading, the body shows the calculating placeholder instead.
        val snapshotState = remember { mutableStateOf(StorageRepository.cached) }
        val snapshot by snapshotState
        val loadingState = remember { mutableStateOf(false) }
        val loading by loadingState
        val workingState = remember { mutableStateOf(false) }
        var working by workingState
        val actionErrorState = remember { mutableStateOf("") }
        var actionError by actionErrorState
        val loadErrorState = remember { mutableStateOf("") }
        val loadError by loadErrorState
        val selectedCategoryState = remember { mutableStateOf<StorageCategory?>(null) }
        var selectedCategory by selectedCategoryState
        val refreshTokenState = remember { mutableIntStateOf(0) }
        var refreshToken by refreshTokenState
        val pendingCleanupState = remember { mutableStateOf<List<StorageEntry>?>(null) }
        var pendingCleanup by pendingCleanupState
        val scope = rememberCoroutineScope()
        val lifecycleOwner = LocalLifecycleOwner.current

        // Runs on first composition and again each time refreshToken changes. A new key cancels
        // the previous run before the next one starts; the job rescans on each resume.
        LaunchedEffect(lifecycleOwner, refreshToken) {
            ScanLifecycleJob(lifecycleOwner, loadingState, loadErrorState, snapshotState, this@StorageActivity)()
        }

        // Swallow back presses while an operation is running.
        BackHandler(enabled = working) {}
        // The two handlers are never enabled together because this one needs !working. Back
        // therefore leaves a category only when no operation runs, and otherwise falls through to
        // the activity.
        BackHandler(enabled = selectedCategory != null && !working) { selectedCategory = null }

        val exportDialogOpenState = remember { mutableStateOf(false) }
        var exportDialogOpen by exportDialogOpenState
        // Only this selection uses rememberSaveable; the other holders are plain remember and
        // reset if the activity is recreated. It is kept as a list of enum names and turned back
        // into BackupPart values on every recomposition. It starts with every part selected.
        var exportParts by rememberSaveable {
            mutableStateOf(BackupPart.entries.map { it.name })
        }
        val selectedExportParts = exportParts.map { BackupPart.valueOf(it) }.toSet()
        val statusState = remember { mutableStateOf("") }
        var status by statusState
        var pendingImportUri by remember { mutableStateOf<Uri?>(null) }

        // Exports the selected parts to the archive at uri, or restores them from it.
        fun archive(uri: Uri, restore: Boolean) {
            // working is set synchronously, before the coroutine is launched, so a second call in
            // the same frame returns here. Only one export or restore can be in flight.
            if (working) return
            working = true
            actionError = ""
            status = ""
            // A restore uses the part selection from the export dialog, so only those parts are
            // restored from the archive. The wrapper sets the message or the error, clears working
            // and refreshes, on success and failure alike.
            scope.launch {
                this@StorageActivity.archive(restore, uri, selectedExportParts, statusState, actionErrorState, workingState, refreshTokenState)
            }
        }

        // Only export goes through here. The callback gets null when the user cancels the picker,
        // and then nothing starts.
        val createArchiveLauncher =
            rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/x-tar"),
            ) { uri ->
                if (uri != null) {
                    archive(uri, false)
                }
            }
        // Picking a file does not restore anything yet. It only stores the URI, which opens the
        // confirmation dialog below, and a cancelled picker stores null so no dialog appears.
        val importArchiveLauncher =
            rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument(),
            ) { uri ->
                pendingImportUri = uri
            }

        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal)),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Inside a category this button returns to the overview. On the overview it closes
                // the activity.
                IconButton(
                    onClick = {
                        if (selectedCategory == null) finish() else selectedCategory = null
                    },
                    enabled = !working,
                ) { Icon(Icons.Rounded.Close, contentDescription = uiStr(R.string.common_ui_back)) }
                Text(
                    selectedCategory?.let { categoryTitle(it) } ?: uiStr(R.string.storage_title),
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.weight(1f),
                )
                // Clears only actionError before bumping the token. The new key restarts the
                // LaunchedEffect above, so loadError is left to the scan job.
                IconButton(
                    onClick = {
                        actionError = ""
                        refreshToken++
                    },
                    enabled = !loading && !working,
                ) { Icon(Icons.Rounded.Refresh, contentDescription = uiStr(R.string.common_ui_refresh)) }
            }
            // One bar covers both a scan and a running operation.
            if (loading || working) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (status.isNotBlank()) {
                Text(
                    status,
                    modifier = Modifier.padding(18.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // When both errors are set, actionError is shown and loadError is hidden until
            // actionError is cleared.
            if (actionError.isNotBlank() || loadError.isNotBlank()) {
                Text(
                    text = actionError.ifBlank { loadError },
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // If snapshot is null and no scan is loading, for example after a failed first scan,
            // neither branch draws a list. Only the error text, if any, is shown.
            if (snapshot == null && loading) {
                Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) { Text(uiStr(R.string.storage_calculating)) }
            } else {
                snapshot?.let { data ->
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        if (selectedCategory == null) {
                            item(key = "summary") {
                                // Total for the whole snapshot, keyed "summary" so it keeps a
                                // stable identity ahead of the category rows.
                                Tile(title = uiStr(R.string.storage_total_title), value = bytes(data.total), nonProminent = true)
                            }
                            // Shown only when the snapshot counts at least one unreadable item.
                            if (data.unreadable > 0) {
                                item {
                                    Box(Modifier.background(MaterialTheme.colorScheme.error.copy(alpha = .18f)).padding(12.dp)) {
                                        Text(
                                            text = uiStr(R.string.storage_unreadable_banner),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.error,
                                        )
                                    }
                                }
                            }
                            item {
                                StorageBackupButtons(importArchiveLauncher, loadingState, workingState, exportDialogOpenState)(this)
                            }
                            // Empty categories are dropped, so a category with 0 bytes gets no row
                            // and cannot be opened from the overview. Rows are keyed by the
                            // category name.
                            val categories = visibleCategories.filter { data.bytes(it) > 0L }
                            items(
                                categories.size,
                                StorageCategoryKey({ it.name }, categories),
                                StorageCategoryContentType(StorageItemsNullContentType, categories),
                            ) { StorageCategoryItem(categories, data, selectedCategoryState)(this, it) }
                        } else {
                            // selectedCategory is a delegated var, which Kotlin cannot smart-cast,
                            // so the null check from the if above is restated here.
                            val category = selectedCategory!!
                            // Only this category's entries, largest first. For example, sizes 300,
                            // 50 and 900 are listed as 900, 300, 50.
                            val entries = data.entries
                                .filter { it.target.category == category }
                                .sortedByDescending { it.bytes }
                            item {
                                StorageSizeHeader(data, category)(this)
                            }
                            // Items are keyed by file path, so two entries with the same path in
                            // one category would clash as keys. A removable entry's trash button
                            // queues it for the confirmation below.
                            items(
                                entries.size,
                                StorageEntryKey({ it.target.file.path }, entries),
                                StorageEntryContentType(StorageItemsNullContentType, entries),
                            ) { StorageEntryItem(entries, category, workingState, loadingState, pendingCleanupState)(this, it) }
                            // The header is still shown above this message when the category has
                            // no entries.
                            if (entries.isEmpty()) item { Text(uiStr(R.string.storage_empty)) }
                        }
                    }
                }
            }
        }

        // BackupButtonContent gets the current selection, the create-document launcher and the
        // dialog's own state holder.
        if (exportDialogOpen) {
            AlertDialog(
                onDismissRequest = { exportDialogOpen = false },
                confirmButton = {
                    BackupButtonContent(selectedExportParts, createArchiveLauncher, exportDialogOpenState)()
                },
                dismissButton = {
                    TextButton(onClick = { exportDialogOpen = false }) {
                        Text(uiStr(R.string.common_ui_cancel))
                    }
                },
                title = { Text(uiStr(R.string.storage_select_export_items)) },
                text = {
                    Column {
                        // One row per BackupPart. Tapping the row or its checkbox toggles the same
                        // name, so both stay in step.
                        BackupPart.entries.forEach { part ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Toggles by name. With [A, B] selected, tapping A leaves
                                        // [B], and tapping A again gives [B, A]; order does not
                                        // matter because it is turned into a set.
                                        exportParts =
                                            if (part.name in exportParts) {
                                                exportParts - part.name
                                            } else {
                                                exportParts + part.name
                                            }
                                    }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The checked state is read from the derived set, so it reflects
                                // exportParts after each toggle.
                                Checkbox(
                                    checked = part in selectedExportParts,
                                    onCheckedChange = {
                                        exportParts =
                                            if (part.name in exportParts) {
                                                exportParts - part.name
                                            } else {
                                                exportParts + part.name
                                            }
                                    },
                                )
                                Column {
                                    Text(uiStr(part.titleRes))
                                    Text(
                                        uiStr(part.descriptionRes),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                },
            )
        }

        // Confirming clears the pending URI right after archive is called, so the dialog closes
        // even though the restore continues in the background. The confirm button is disabled
        // while a scan or another operation runs.
        pendingImportUri?.let { uri ->
            AlertDialog(
                onDismissRequest = { pendingImportUri = null },
                confirmButton = {
                    TextButton(
                        enabled = !loading && !working,
                        onClick = {
                            archive(uri, true)
                            pendingImportUri = null
                        },
                    ) { Text(uiStr(R.string.storage_import_backup)) }
                },
                dismissButton = { TextButton(onClick = { pendingImportUri = null }) { Text(uiStr(R.string.common_ui_cancel)) } },
                title = { Text(uiStr(R.string.storage_restore_selected_title)) },
                text = { Text(uiStr(R.string.storage_restore_selected_message)) },
            )
        }

        // The confirmation covers a whole list, though the trash button only ever queues one
        // entry at a time. Each queued entry is removed on its own through
        // StorageRepository.remove, off the main thread; a game goes through its store.
        pendingCleanup?.let { entries ->
            val clearing = entries.any { it.target.category == StorageCategory.GAMES }
            // With an empty list, all is true and any is false, so the cache wording and the
            // non-game title would be used.
            val cacheOnly = entries.all { it.target.category == StorageCategory.CACHE }
            // Dismissing is ignored while working, so the dialog stays open until the delete
            // action finishes with it.
            AlertDialog(
                onDismissRequest = { if (!working) pendingCleanup = null },
                confirmButton = {
                    TextButton(
                        enabled = !working,
                        onClick = {
                            if (working) return@TextButton
                            working = true
                            actionError = ""
                            scope.launch {
                                // working was already set in the click handler. The action
                                // receives the holders for working, the pending list, the refresh
                                // token and the error.
                                StorageDeleteAction(entries, this@StorageActivity, workingState, pendingCleanupState, refreshTokenState, actionErrorState)()
                            }
                        },
                    ) { with(StorageUninstallLabel(clearing)) { invoke() } }
                },
                dismissButton = {
                    TextButton(
                        enabled = !working,
                        onClick = { pendingCleanup = null },
                    ) { Text(uiStr(R.string.common_ui_cancel)) }
                },
                title = { Text(uiStr(if (clearing) R.string.storage_clear_games_title else R.string.storage_clear)) },
                text = {
                    Column {
                        // The cache-only message is used only when every queued entry is in CACHE.
                        // Any mix falls back to the general removal message. Both are formatted
                        // with the entry count.
                        Text(
                            uiStr(
                                if (cacheOnly) R.string.storage_clear_local_app_message else R.string.storage_remove_emulator_confirm_message,
                                entries.size,
                            ),
                        )
                        Spacer(Modifier.height(8.dp))
                        // At most four paths are listed. With 7 entries, four paths are shown and
                        // the line below reports the remaining 3.
                        entries.take(4).forEach { entry ->
                            Text(
                                entry.target.file.absolutePath,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                            )
                        }
                        if (entries.size > 4) {
                            Text(uiStr(R.string.storage_more_count, entries.size - 4))
                        }
                    }
                },
            )
        }
    }

}
