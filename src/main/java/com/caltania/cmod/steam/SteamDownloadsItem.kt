/*
 * Renders one card for the current Steam download target: header art, name, a status line,
 * progress while downloading, megabyte totals and action buttons. The status text and the buttons
 * are picked in the same order (downloading first, then installed, else paused), so an active
 * download outranks the installed flag. Every action calls SteamSession directly: cancel, install,
 * or removeSteamEverywhere after a confirm dialog held in local state. A red error line appears
 * only when the status string starts with the download-failure prefix.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

/** Downloads screen with a single entry describing the managed Steam install lifecycle. */
@Composable
private fun SteamDownloadsScreen(
    state: SteamUiSnapshot,
    installed: Boolean,
    openGame: (Int) -> Unit,
) {
    // Dialog flag kept in composition; it is cleared on dismiss, on close and before the removal
    // call, so the dialog closes as soon as removal is confirmed.
    var confirmRemove by remember { mutableStateOf(false) }
    if (confirmRemove) {
        AlertDialog(onDismissRequest = { confirmRemove = false },
            title = { Text(uiStr(R.string.steam_ui_remove_steam_install_confirm)) },
            text = { Text(uiStr(R.string.steam_ui_remove_steam_install_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    SteamSession.removeSteamEverywhere()
                }) { Text(uiStr(R.string.steam_ui_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) {
                    Text(uiStr(R.string.steam_ui_settings_close))
                }
            })
    }
    LazyColumn {
        item {
            OutlinedCard(
                shape = RoundedCornerShape(20.dp),
            ) {
                // Header art is fetched by app id; the 460 by 215 ratio fixes the box height, so a
                // 345 dp wide card gets an image about 161 dp tall.
                SteamArt(
                    url = "https://shared.steamstatic.com/store_item_assets/steam/apps/${state.id}/header.jpg",
                    modifier = Modifier.fillMaxWidth().aspectRatio(460f / 215f),
                )
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                Text(state.name, style = MaterialTheme.typography.titleLarge)
                // The downloading check comes first, so a game that is installed and downloading
                // again reads as downloading.
                Text(
                    when {
                        state.downloading -> uiStr(R.string.steam_ui_downloading)
                        installed -> uiStr(R.string.steam_ui_installed_game)
                        else -> uiStr(R.string.steam_ui_paused)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Requiring total above zero keeps the division below from running on zero; with
                // nothing known the bar is left out.
                if (state.downloading && state.total > 0L) {
                    // Keyed on the snapshot, so each new state builds a fresh lambda; 50 MB done
                    // of 200 MB gives 0.25, and done above total is clamped to 1.
                    val progress = remember(state) {
                        {
                            (state.done.toFloat() / state.total.toFloat())
                                .coerceIn(0f, 1f)
                        }
                    }
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (state.downloading) {
                    Text(downloadTimingText(state), style = MaterialTheme.typography.bodySmall)
                }
                // Integer division by 1,048,576 treats both counts as bytes and truncates, so
                // 1,572,864 bytes shows as 1 MB; this line appears in every state.
                Text("${state.done / 1_048_576} / ${state.total / 1_048_576} MB",
                    style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    when {
                        state.downloading -> OutlinedButton(onClick = { SteamSession.cancel() }) {
                            Text(uiStr(R.string.steam_ui_cancel))
                        }
                        installed -> {
                            Button(onClick = { openGame(state.id) }) {
                                Text(uiStr(R.string.steam_ui_library_open_game_config))
                            }
                        }
                        else -> {
                            // Install needs a signed-in session and no running game; remove only
                            // needs no running game and first opens the confirm dialog.
                            Button(
                                onClick = { SteamSession.install(state.id) },
                                enabled = state.signedIn && !state.gameActive,
                            ) { Text(uiStr(R.string.steam_ui_install)) }
                            OutlinedButton(
                                onClick = { confirmRemove = true },
                                enabled = !state.gameActive,
                            ) { Text(uiStr(R.string.steam_ui_remove)) }
                        }
                    }
                }
                // Failure is detected by the status text prefix, so a status worded any other way
                // shows no error line.
                if (state.status.startsWith("Download failed")) {
                    Text(
                        steamStatusText(state.status),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                }
            }
        }
    }
}
