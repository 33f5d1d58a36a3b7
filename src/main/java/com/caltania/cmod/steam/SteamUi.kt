/*
 * Turns the session object's fields into one snapshot for Compose and draws a download card from
 * it. observeSteam reads every session field on each recomposition and bundles them with a tick
 * counter. While the feature is enabled and the screen is at least started, the counter changes
 * every second, which makes the composable run again and take a fresh rate and ETA sample.
 * SteamDownloadPanel shows that snapshot only while a download runs and gets its speed and time
 * line from downloadTimingText. Its cancel button calls straight back into the session.
 */
package com.caltania.cmod.steam

import android.widget.ImageView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.delay

@Composable
fun observeSteam(): SteamUiSnapshot {
    val context = LocalContext.current
    val enabled = SteamSettings.enabled(context)
    // tick carries no data of its own; changing it invalidates this composable so the download
    // sample below is read again even when nothing else changed.
    var tick by remember { mutableStateOf(0) }
    // Refresh once per second while Steam is enabled so the throughput
    // readout stays live.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on enabled and the lifecycle owner, so turning the feature off cancels the ticking
    // loop and a new owner starts a fresh one.
    LaunchedEffect(enabled, lifecycleOwner) {
        if (!enabled) return@LaunchedEffect
        // repeatOnLifecycle cancels the loop when the screen drops below STARTED and restarts it
        // on return, so no ticks run while it is stopped; the effect stays suspended here until
        // cancelled.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                delay(1000)
                tick++
            }
        }
    }

    val signedIn = SteamSession.signedIn
    val gameActive = SteamSession.gameActive
    val savedAccount = SteamSession.savedAccount
    val restoring = SteamSession.restoring
    val authError = SteamSession.authError
    val connected = SteamSession.connected
    val signingIn = SteamSession.signingIn
    val status = SteamSession.status
    val guardLabel = SteamSession.guard.label
    val library = SteamSession.library
    val libraryLoading = SteamSession.libraryLoading
    val libraryError = SteamSession.libraryError
    val downloading = SteamSession.downloading
    val downloadId = SteamSession.downloadId
    val downloadName = SteamSession.downloadName
    val downloadDone = SteamSession.downloadDone
    val downloadTotal = SteamSession.downloadTotal
    // If the sample is null, the snapshot falls back to a zero rate, no ETA and not verifying.
    val sample = SteamSession.downloadReading()
    return SteamUiSnapshot(
        signedIn,
        gameActive,
        savedAccount,
        restoring,
        authError,
        connected,
        signingIn,
        status,
        guardLabel,
        library,
        libraryLoading,
        libraryError,
        downloading,
        downloadId,
        downloadName,
        downloadDone,
        downloadTotal,
        tick,
        SteamSession.libraryProgress,
        sample?.bytesPerSecond ?: 0L,
        sample?.etaSeconds,
        sample?.verifying ?: false,
    )
}

@Composable
fun SteamDownloadPanel(state: SteamUiSnapshot) {
    // Draws nothing when no download runs, so callers can place the panel without checking first.
    if (!state.downloading) return
    OutlinedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Hosts a plain ImageView; update loads the cover art for the snapshot's id into that
            // view, centre-cropped to the 44 by 66 dp slot.
            AndroidView(
                modifier = Modifier.size(width = 44.dp, height = 66.dp),
                factory = { context ->
                    ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                },
                update = { view ->
                    SteamArtwork.request(
                        view.context,
                        "https://shared.steamstatic.com/store_item_assets/steam/apps/${state.id}/library_600x900_2x.jpg",
                    ).into(view)
                },
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = state.name,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A positive total gives a determinate bar, so 512 MB done of 2048 MB fills a
                    // quarter. A zero total shows an indeterminate bar instead, so the division
                    // never runs with a zero divisor. coerceIn caps the fraction at 1 if done
                    // passes total.
                    if (state.total > 0) {
                        LinearProgressIndicator(
                            progress = { (state.done.toFloat() / state.total).coerceIn(0f, 1f) },
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.weight(1f))
                    }
                    IconButton(onClick = { SteamSession.cancel() }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.common_ui_cancel))
                    }
                }
                Text(
                    text = downloadTimingText(state),
                    style = MaterialTheme.typography.labelSmall,
                )
                // Integer division truncates to whole mebibytes: 1,572,864 bytes shows as 1.
                Text(
                    text = "${state.done / (1024 * 1024)} / ${state.total / (1024 * 1024)} MB",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

fun downloadTimingText(state: SteamUiSnapshot): String {
    // While verifying, this line replaces the rate and ETA entirely.
    if (state.verifying) return uiStr(R.string.steam_download_verifying)
    // Converts bytes per second to MiB/s with one decimal: 3,145,728 becomes 3.0.
    val rateText = "%.1f".format(state.rate / (1024.0 * 1024.0))
    // An ETA of an hour or more uses h:mm:ss, so 3725 s gives 1:02:05; a shorter one uses m:ss, so
    // 125 s gives 2:05. A null ETA shows the estimating text instead.
    val etaText = state.etaSeconds?.let { eta ->
        if (eta >= 3600) String.format("%d:%02d:%02d", eta / 3600, eta / 60 % 60, eta % 60)
        else String.format("%d:%02d", eta / 60, eta % 60)
    } ?: uiStr(R.string.steam_download_estimating)
    return uiStr(R.string.steam_download_timing, rateText, etaText)
}
