/*
 * Shows a dialog that compares a container's save files with the copies in Steam Cloud and copies
 * them in one direction on request. A preview from SteamNativeCloud is loaded on the IO dispatcher
 * into `plan`, and its entries are split into those with a remote hash and those with a local
 * hash. The user then picks a direction, and the panel counts the entries whose two hashes differ.
 * Synchronization runs in a coroutine from the composition scope and reports progress through a
 * callback that writes `completed` and `total`. One `when` picks the visible screen, so the order
 * of its cases decides which state wins when several hold at once.
 */
package com.caltania.cmod.steam

import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.caltania.cmod.R
import com.caltania.cmod.container.Container
import com.caltania.cmod.ui.theme.Glass
import com.caltania.cmod.ui.theme.WinZShapes
import com.caltania.cmod.ui.theme.WinZSpacing
import com.caltania.cmod.ui.uiStr
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller owns visibility. The panel calls `close` from its buttons and on dismissal, and
 * `onBackup`, when given, adds a button that closes the panel before running it.
 */
@Composable
fun SteamNativeCloudPanel(
    id: Int,
    container: Container,
    close: () -> Unit,
    onBackup: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `direction`, `plan` and `loading` are keyed on both ids, so switching to another container
    // or id starts with fresh state. The flags and messages below are not keyed and carry over.
    var direction by remember(container.id, id) { mutableStateOf<SteamNativeCloud.Direction?>(null) }
    var plan by remember(container.id, id) { mutableStateOf<SteamNativeCloud.Plan?>(null) }
    var loading by remember(container.id, id) { mutableStateOf(true) }
    // Set before a sync starts and cleared when it finishes or is cancelled. While it is true,
    // outside taps and the Close buttons leave the dialog open.
    var syncing by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf("") }
    var syncFailure by remember { mutableStateOf("") }
    var completionMessage by remember { mutableStateOf("") }
    var completed by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    // Each increment gives the LaunchedEffect below a new key, which makes it reload the preview.
    // Retry and the direction-change buttons rely on this.
    var refresh by remember { mutableIntStateOf(0) }

    // Relaunches whenever the id, the container id or `refresh` changes, and cancels any earlier
    // load still in flight.
    LaunchedEffect(id, container.id, refresh) {
        loading = true
        plan = null
        failure = ""
        val loaded = withContext(Dispatchers.IO) {
            // runCatching turns a thrown preview error into a Result, so the error can be shown
            // instead of crashing the composition.
            runCatching { SteamNativeCloud.preview(context, id, container) }
        }
        loaded
            .onSuccess { plan = it }
            .onFailure { failure = it.message ?: uiStr(R.string.steam_cloud_failed) }
        loading = false
    }

    // An entry with both hashes appears in both lists, so the two counts can overlap.
    val remote = plan?.entries?.filter { it.remoteSha != null }.orEmpty()
    val local = plan?.entries?.filter { it.localSha != null }.orEmpty()
    // While `direction` is null this falls back to the local list, but `pending` is only read by
    // branches reached after a direction is chosen.
    val selected = if (direction == SteamNativeCloud.Direction.Download) remote else local
    // An entry is pending when its hashes differ, which includes the case where one side is null.
    // For example, an entry with a remoteSha but no localSha counts for Download.
    val pending = selected.count { it.localSha != it.remoteSha }
    val dateFmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    // Returns the empty-list text when there are no entries and the unknown-date text when the
    // newest timestamp is zero or negative. Otherwise it returns the newest time, formatted.
    fun saveDate(n: Int, ms: Long, empty: Int): String = when {
        n == 0 -> uiStr(empty)
        ms <= 0L -> uiStr(R.string.steam_cloud_date_unknown)
        else -> uiStr(R.string.steam_cloud_last_saved, dateFmt.format(Date(ms)))
    }
    // Remote `time` is multiplied by 1000 to get milliseconds, so 5 becomes 5000. With no entries,
    // maxOfOrNull yields null and 0 is used.
    val backupDetail = saveDate(remote.size, remote.maxOfOrNull { it.time * 1000L } ?: 0L, R.string.steam_cloud_no_remote)
    // Local times come from lastModified and are used as milliseconds without conversion.
    val savesDetail = saveDate(local.size, local.maxOfOrNull { it.local.lastModified() } ?: 0L, R.string.steam_cloud_no_local)

    // Dismissal is ignored during a sync, so the running transfer keeps its panel.
    Dialog(
        onDismissRequest = { if (!syncing) close() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The LocalView inside the Dialog content belongs to the dialog's window, whose parent
        // exposes that window through DialogWindowProvider.
        val dialogView = LocalView.current
        DisposableEffect(dialogView) {
            // Clear the dialog window's background and dim so the running session shows
            // through the translucent panel.
            val window = (dialogView.parent as? DialogWindowProvider)?.window
            window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.setDimAmount(0f)
            // There is nothing to undo, because the changed window goes away with the dialog.
            onDispose { }
        }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The width is 88% of the available width, capped at 440dp, and the surface is partly
            // transparent.
            Surface(
                modifier = Modifier.fillMaxWidth(0.88f).widthIn(max = 440.dp),
                shape = WinZShapes.large,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.68f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)),
            ) {
                Column(modifier = Modifier.padding(WinZSpacing.LG)) {
                    Text(
                        container.name,
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // The order matters. Loading hides everything, then comes a load failure, then
                    // the direction choice, then the already-synced case before the progress view.
                    // As a result, a forced sync started from the synced screen keeps that screen
                    // instead of showing the progress bar.
                    when {
                        loading -> SteamCloudStatus(uiStr(R.string.steam_cloud_loading))
                        failure.isNotEmpty() -> {
                            Spacer(Modifier.height(WinZSpacing.SM))
                            Text(failure, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                            Spacer(Modifier.height(WinZSpacing.MD))
                            Row(horizontalArrangement = Arrangement.spacedBy(WinZSpacing.SM)) {
                                // Retry bumps `refresh`, which clears `failure` and reruns the
                                // preview load.
                                SteamCloudButton(uiStr(R.string.common_ui_retry)) { refresh++ }
                                SteamCloudButton(uiStr(R.string.common_ui_close)) { if (!syncing) close() }
                            }
                        }
                        // Shown after loading succeeds, and after a normal sync succeeds because
                        // that clears the direction.
                        direction == null -> {
                            Spacer(Modifier.height(WinZSpacing.LG))
                            SteamCloudDirectionRow(
                                uiStr(R.string.steam_cloud_choose_download),
                                backupDetail,
                                remote.size,
                            ) { direction = SteamNativeCloud.Direction.Download }
                            Spacer(Modifier.height(WinZSpacing.SM))
                            SteamCloudDirectionRow(
                                uiStr(R.string.steam_cloud_choose_upload),
                                savesDetail,
                                local.size,
                            ) { direction = SteamNativeCloud.Direction.Upload }
                            // Holds the success text from the last normal sync until another
                            // normal sync starts or the forced-sync screen's direction button
                            // resets it.
                            if (completionMessage.isNotEmpty()) {
                                Spacer(Modifier.height(WinZSpacing.SM))
                                Text(completionMessage, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            if (onBackup != null) {
                                Spacer(Modifier.height(WinZSpacing.MD))
                                // `close` runs before `onBackup`, so the backup action starts with
                                // this panel already dismissed.
                                SteamCloudButton(uiStr(R.string.steam_cloud_back_up_now)) { close(); onBackup() }
                            }
                            Spacer(Modifier.height(WinZSpacing.LG))
                            SteamCloudButton(uiStr(R.string.common_ui_close)) { close() }
                        }
                        // Every file on the chosen side already matches, so the normal transfer
                        // button is replaced by a forced one.
                        pending == 0 -> {
                            Spacer(Modifier.height(WinZSpacing.SM))
                            SteamCloudStatus(uiStr(R.string.steam_cloud_already_synced))
                            Spacer(Modifier.height(WinZSpacing.MD))
                            Row(horizontalArrangement = Arrangement.spacedBy(WinZSpacing.SM)) {
                                SteamCloudButton(uiStr(R.string.steam_cloud_sync_anyway)) {
                                    // Ignores a second tap so that two syncs cannot run in
                                    // parallel.
                                    if (syncing) return@SteamCloudButton
                                    syncing = true
                                    syncFailure = ""
                                    // Unlike the normal sync, this neither resets `completed` and
                                    // `total` nor, on success, clears the direction or reloads the
                                    // plan, so the panel stays on this screen.
                                    val s = scope.launch {
                                        withContext(Dispatchers.IO) {
                                            runCatching {
                                                // The callback writes Compose state directly, and
                                                // `done` and `count` feed the progress text and bar.
                                                SteamNativeCloud.synchronize(context, plan!!, direction!!) { done, count -> completed = done; total = count }
                                            }
                                        }.onFailure {
                                            syncFailure = it.message ?: uiStr(R.string.steam_cloud_failed)
                                        }
                                        // Runs after success or after a caught failure. If the
                                        // coroutine is cancelled, this line may not run, and the
                                        // completion handler covers that case.
                                        syncing = false
                                    }
                                    // If the composition scope is cancelled, for example when the
                                    // panel leaves composition mid-sync, the job ends with a
                                    // CancellationException and `syncing` is reset here.
                                    s.invokeOnCompletion { cause -> if (cause is CancellationException) syncing = false }
                                }
                                SteamCloudButton(uiStr(R.string.steam_cloud_different_direction)) {
                                    // `completionMessage` is cleared before returning to the
                                    // direction choice, where it would otherwise still be shown.
                                    completionMessage = ""
                                    direction = null
                                    refresh++
                                }
                                SteamCloudButton(uiStr(R.string.common_ui_close)) { if (!syncing) close() }
                            }
                            if (syncFailure.isNotEmpty()) {
                                Spacer(Modifier.height(WinZSpacing.SM))
                                Text(
                                    syncFailure,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                        // Reached only when a direction is chosen and at least one file is
                        // pending.
                        syncing -> {
                            Spacer(Modifier.height(WinZSpacing.SM))
                            Text(
                                uiStr(R.string.steam_cloud_progress, completed.coerceAtMost(total), total),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.height(WinZSpacing.MD))
                            LinearProgressIndicator(
                                progress = { if (total == 0) 0f else completed.coerceAtMost(total).toFloat() / total.toFloat() },
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.primary,
                                trackColor = Glass.lineStrong,
                            )
                        }
                        else -> {
                            // Download is labelled with the back-up-now string and Upload with the
                            // overwrite string.
                            val verb = if (direction == SteamNativeCloud.Direction.Download) {
                                uiStr(R.string.steam_cloud_back_up_now)
                            } else {
                                uiStr(R.string.steam_cloud_overwrite)
                            }
                            Spacer(Modifier.height(WinZSpacing.SM))
                            Text(
                                uiStr(R.string.steam_cloud_files_to_process, pending),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.height(WinZSpacing.MD))
                            Row(horizontalArrangement = Arrangement.spacedBy(WinZSpacing.SM)) {
                                SteamCloudButton(verb) {
                                    syncing = true
                                    completionMessage = ""
                                    syncFailure = ""
                                    // The progress counters are zeroed so the bar starts empty
                                    // rather than showing the previous run.
                                    completed = 0
                                    total = 0
                                    val s = scope.launch {
                                        val result = withContext(Dispatchers.IO) {
                                            runCatching {
                                                SteamNativeCloud.synchronize(context, plan!!, direction!!) { done, count -> completed = done; total = count }
                                            }
                                        }
                                        // Cleared before the result is handled, so the view leaves
                                        // the progress branch on both success and failure.
                                        syncing = false
                                        // The direction is captured before it is cleared, so the
                                        // success message still knows which way the transfer went.
                                        // On success it is cleared, returning the panel to the
                                        // direction choice, where `completionMessage` is displayed.
                                        val finished = direction
                                        result
                                            .onSuccess {
                                                direction = null
                                                // Reloading the plan recomputes the hashes, so the
                                                // direction rows reflect the copied files.
                                                refresh++
                                                completionMessage = if (finished == SteamNativeCloud.Direction.Download) {
                                                    uiStr(R.string.steam_cloud_downloaded)
                                                } else {
                                                    uiStr(R.string.steam_cloud_uploaded)
                                                }
                                            }
                                            .onFailure {
                                                // On failure the direction is kept, so this screen
                                                // stays in place with the error below its buttons
                                                // and the same transfer can be tried again.
                                                syncFailure = it.message ?: uiStr(R.string.steam_cloud_failed)
                                            }
                                    }
                                    // The same cancellation reset as in the forced sync.
                                    s.invokeOnCompletion { cause -> if (cause is CancellationException) syncing = false }
                                }
                                SteamCloudButton(uiStr(R.string.steam_cloud_different_direction)) {
                                    // Unlike the forced-sync variant, `completionMessage` is not
                                    // cleared here. The plan is reloaded through `refresh`.
                                    direction = null
                                    refresh++
                                }
                                // Close is ignored while a sync is running, matching the dialog's
                                // dismissal rule.
                                SteamCloudButton(uiStr(R.string.common_ui_close)) { if (!syncing) close() }
                            }
                            if (syncFailure.isNotEmpty()) {
                                Spacer(Modifier.height(WinZSpacing.SM))
                                Text(
                                    syncFailure,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
