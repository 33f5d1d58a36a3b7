/*
 * Renders the Steam cloud sync panel for one container. Every piece of changing state is a
 * MutableState or MutableIntState owned by the caller, so the panel only reads and writes it. The
 * body shows one of three things: a preview-loading bar, a preview error with a retry button, or
 * the remote and local dates followed by a step-dependent section. That section is either the
 * direction buttons, transfer progress, a done message or a pending-file summary. Picking Download
 * or Upload sets direction, and the start button then launches runSteamNativeCloudSync in the
 * given scope with the holders that drive progress, result and error.
 */
package com.caltania.cmod.steam

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.container.Container
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * entries, needsTransfer and plan describe the currently chosen transfer, while remote and local
 * only decide which direction buttons are enabled. The order in which the branches are checked
 * matters: loading beats a preview error, and a preview error beats everything in the dates
 * section.
 */
@Composable
internal fun SteamNativeCloudPanelContent(
    container: Container,
    entries: List<SteamNativeCloud.Entry>,
    needsTransfer: Int,
    previewLoading: MutableState<Boolean>,
    previewError: MutableState<String>,
    refresh: MutableIntState,
    remoteDate: String,
    localDate: String,
    direction: MutableState<SteamNativeCloud.Direction?>,
    result: MutableState<String>,
    remote: List<SteamNativeCloud.Entry>,
    local: List<SteamNativeCloud.Entry>,
    transferError: MutableState<String>,
    transferring: MutableState<Boolean>,
    total: MutableIntState,
    finished: MutableIntState,
    onBackup: (() -> Unit)?,
    close: () -> Unit,
    plan: MutableState<SteamNativeCloud.Plan?>,
    scope: CoroutineScope,
    context: Context,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Header ──────────────────────────────────────────────────────
        Text(
            text = uiStr(R.string.steam_cloud_saves),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = container.name,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // ── Status / direction buttons ──────────────────────────────────
        if (previewLoading.value) {
            // While the preview is loading, only the header, this bar and the action row are
            // shown; the dates and direction controls stay hidden.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(
                text = uiStr(R.string.steam_native_cloud_checking),
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (previewError.value.isNotBlank()) {
            Text(
                text = previewError.value,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            // Incrementing rather than setting a flag gives each press a new value, so a caller
            // keyed on refresh sees a change even after several retries.
            TextButton(onClick = { refresh.intValue += 1 }) {
                Text(uiStr(R.string.action_retry))
            }
        } else {
            // Remote and local dates
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.CloudDownload,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        text = uiStr(R.string.steam_cloud_remote_label),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        text = remoteDate,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Storage,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        text = uiStr(R.string.steam_cloud_local_label),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        text = localDate,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // ── Direction or progress ───────────────────────────────────
            if (direction.value == null && result.value.isBlank()) {
                // The direction buttons only appear while no direction is chosen and no result
                // exists. After a finished transfer, result stays non-blank, so the choice cannot
                // be reopened from this panel.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each button clears transferError because the start button is hidden while
                    // any transfer error is present. Without this, an error from an earlier
                    // attempt would block a new one. Download needs at least one remote entry and
                    // Upload at least one local entry.
                    OutlinedButton(
                        onClick = {
                            direction.value = SteamNativeCloud.Direction.Download
                            transferError.value = ""
                        },
                        modifier = Modifier.weight(1f),
                        enabled = remote.isNotEmpty(),
                    ) { Text(uiStr(R.string.steam_cloud_download)) }
                    OutlinedButton(
                        onClick = {
                            direction.value = SteamNativeCloud.Direction.Upload
                            transferError.value = ""
                        },
                        modifier = Modifier.weight(1f),
                        enabled = local.isNotEmpty(),
                    ) { Text(uiStr(R.string.steam_cloud_upload)) }
                }
            } else if (transferring.value) {
                // The start handler resets total to 0, so right after a click this shows the
                // indeterminate bar and the checking text until total is raised. With finished 3
                // and total 12 the bar reads 0.25, and coerceIn keeps it at 1 if finished ever
                // passes total.
                if (total.intValue > 0) {
                    LinearProgressIndicator(
                        progress = { (finished.intValue.toFloat() / total.intValue).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        text = "${finished.intValue} / ${total.intValue}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(
                        text = uiStr(R.string.steam_native_cloud_checking),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else if (result.value.isNotBlank()) {
                // Only a fixed done message is shown; the text held in result is used as a flag
                // here and is not displayed.
                Text(
                    text = uiStr(R.string.steam_cloud_transfer_done),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (direction.value != null) {
                // This branch is reached once a direction is picked but no transfer has run or
                // finished. It summarises entries.size files and how many of them still need
                // moving.
                Text(
                    text = uiStr(R.string.steam_cloud_files_found, entries.size),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = if (needsTransfer == 0) {
                        // With needsTransfer at 0, the start button below is also hidden, so the
                        // only action left is Back.
                        uiStr(R.string.steam_cloud_already_updated)
                    } else {
                        uiStr(R.string.steam_cloud_pending_files, needsTransfer)
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // A transfer error is shown here in place of progress. Because it also hides the
                // start button, the user goes Back and picks a direction again, which clears it.
                if (transferError.value.isNotBlank()) {
                    Text(
                        text = transferError.value,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }

        // ── Action row ──────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // With no direction chosen, the row offers Close and, only when the caller supplied
            // onBackup, a backup action.
            if (direction.value == null) {
                if (onBackup != null) {
                    TextButton(onBackup) { Text(uiStr(R.string.cloud_backup)) }
                }
                TextButton(close) { Text(uiStr(R.string.btn_close)) }
            } else {
                // One button serves two roles. After a result it closes the panel; before that it
                // clears direction to return to the choice buttons. It is disabled while
                // transferring, so the chosen direction cannot be dropped mid-sync.
                TextButton(
                    onClick = {
                        if (result.value.isNotBlank()) {
                            close()
                        } else {
                            direction.value = null
                        }
                    },
                    enabled = !transferring.value,
                ) {
                    Text(
                        if (result.value.isNotBlank()) uiStr(R.string.btn_close) else uiStr(R.string.btn_back)
                    )
                }
                // Start is offered only when the preview loaded without error, no transfer error
                // or result exists, nothing is running, and at least one file needs transferring.
                if (
                    !previewLoading.value &&
                    previewError.value.isBlank() &&
                    transferError.value.isBlank() &&
                    result.value.isBlank() &&
                    !transferring.value &&
                    needsTransfer > 0
                ) {
                    // transferring is set first and both counters are reset before launching, so
                    // the next frame shows the indeterminate progress branch. Direction and plan
                    // are read into locals so the coroutine works on the values current at the
                    // moment of the click.
                    TextButton(
                        onClick = {
                            transferring.value = true
                            finished.intValue = 0
                            total.intValue = 0
                            val d = direction.value!!
                            val p = plan.value!!
                            scope.launch {
                                // The same state holders are passed in, and they feed the
                                // progress, done and error branches above.
                                runSteamNativeCloudSync(
                                    context, p, d, finished, total, transferring, result, transferError
                                )
                            }
                        },
                    ) {
                        // The label repeats the chosen direction, reusing the Download and Upload
                        // strings from the choice buttons.
                        Text(
                            if (direction.value == SteamNativeCloud.Direction.Download) {
                                uiStr(R.string.steam_cloud_download)
                            } else {
                                uiStr(R.string.steam_cloud_upload)
                            }
                        )
                    }
                }
            }
        }
    }
}
