/*
 * Draws a card for one GOG download, either the JSON record passed in or, when none is given, the
 * transfer running in GogState. While that record is the active transfer, status, byte counts and
 * speed come from the live state, and the pause and cancel buttons signal the worker through
 * GogLibrary flags and GogApi.cancelWork. Otherwise the values come from the stored record, and
 * the card offers resume or retry through GogDownloadService and deletion through
 * GogTransfers.remove on GogLibrary.worker. Local state tracks a delete in progress and its error
 * message.
 */
package com.caltania.cmod.gog

import android.content.Intent
import android.widget.ImageView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.caltania.cmod.R
import com.caltania.cmod.stores.StoreTransferStatistics
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Passing null for record makes the card follow whatever transfer is active, and the modifier is
 * applied to the outer card.
 */
@Composable
fun GogDownloadPanel(
    state: GogState,
    record: JSONObject? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // deleting disables the delete button while a removal runs, and deleteError keeps the last
    // failure message until the next attempt clears it.
    var deleting by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf("") }
    // Without an explicit record, the panel only shows the active transfer while busy
    if (record == null && !state.busy) return
    // Falls back to the transfers entry for activeId, and if that lookup yields null nothing is
    // drawn.
    val record = record ?: state.transfers[state.activeId] ?: return
    val id = record.optString("id")
    // Active needs both a running transfer and a matching id, so another game's record stays in
    // stored mode even while busy.
    val active = state.busy && state.activeId == id
    val status = if (active) {
        state.stage
    } else {
        // optString returns an empty string for a missing key, so an absent or unknown status is
        // shown as paused.
        when (record.optString("status")) {
            "completed" -> uiStr(R.string.store_download_complete)
            "failed" -> uiStr(R.string.store_download_failed)
            "cancelled" -> uiStr(R.string.gog_download_cancelled)
            else -> uiStr(R.string.store_download_paused)
        }
    }
    // Keyed on state.revision so the cache file check runs again when the state changes, and null
    // when no file exists so the image loader uses the record's image string instead.
    val art = remember(id, state.revision) {
        java.io.File(context.cacheDir, "gog-art/$id.jpg").takeIf { it.isFile }
    }
    // optLong gives 0 for missing counts, which hides the MiB line for stored records.
    val done = if (active) state.done else record.optLong("done")
    val total = if (active) state.total else record.optLong("total")
    OutlinedCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // update loads the cached art, else the record's image, with ic_gog on error, and
                // onReset clears the Glide request when the view is recycled.
                AndroidView(
                    factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
                    modifier = Modifier.size(54.dp),
                    update = { Glide.with(it).load(art ?: record.optString("image")).error(R.drawable.ic_gog).into(it) },
                    onReset = { Glide.with(it.context.applicationContext).clear(it) },
                )
                Column(Modifier.weight(1f)) {
                    Text(record.optString("title"), style = MaterialTheme.typography.titleSmall)
                    Text(status, style = MaterialTheme.typography.bodySmall)
                }

                if (active) {
                    Column {
                        // Pause sets only cancelled, while Cancel also sets cancelRequested, which
                        // is the only difference between the two buttons here; both stay disabled
                        // while state.cancellable is false.
                        TextButton(
                            onClick = {
                                GogLibrary.cancelled = true
                                GogApi.cancelWork()
                            },
                            enabled = state.cancellable,
                        ) { Text(uiStr(R.string.store_download_pause)) }

                        TextButton(
                            onClick = {
                                GogLibrary.cancelRequested = true
                                GogLibrary.cancelled = true
                                GogApi.cancelWork()
                            },
                            enabled = state.cancellable,
                        ) { Text(uiStr(R.string.store_download_cancel)) }
                    }
                } else if (record.optString("status") != "completed" && state.signedIn && !state.busy) {
                    // Shown only for unfinished records when signed in and no transfer is running;
                    // optInt sends 0 if the record has no container.
                    TextButton(
                        onClick = {
                            context.startForegroundService(
                                Intent(context, GogDownloadService::class.java)
                                    .putExtra("game", id)
                                    .putExtra("container", record.optInt("container"))
                                    .putExtra(
                                        "installer",
                                        record.optString("installer"),
                                    ),
                            )
                        },
                    ) {
                        Text(
                            uiStr(
                                if (record.optString("status") == "paused") {
                                    R.string.gog_resume_download
                                } else {
                                    R.string.store_retry_download
                                },
                            ),
                        )
                    }
                }
            }

            if (!active && record.optString("status") != "completed") {
                TextButton(
                    onClick = {
                        deleting = true
                        deleteError = ""
                        scope.launch {
                            // The blocking get() runs on Dispatchers.IO so the main thread never
                            // waits on the worker, and runCatching captures the failure that get()
                            // rethrows.
                            val result = withContext(Dispatchers.IO) {
                                runCatching {
                                    GogLibrary.worker.submit<Unit> {
                                        GogTransfers.remove(context.applicationContext, id)
                                    }.get()
                                }
                            }
                            // A failure whose message is null becomes an empty string, which the
                            // isNotBlank check below never displays.
                            result.exceptionOrNull()?.let { deleteError = it.message.orEmpty() }
                            // Reset on success and failure alike, so the button re-enables either
                            // way.
                            deleting = false
                        }
                    },
                    enabled = !state.busy && !deleting,
                ) {
                    Text(uiStr(R.string.store_download_delete))
                }
            }

            if (deleteError.isNotBlank()) {
                Text(
                    text = deleteError,
                    color = MaterialTheme.colorScheme.error,
                )
            }

            if (active) {
                // With done at 50 MiB of a 200 MiB total the bar shows 0.25, and coerceIn caps it
                // at 1 if done ever exceeds total.
                if (total > 0L) {
                    LinearProgressIndicator(
                        progress = { (done.toFloat() / total).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }

            // Statistics appear only once a positive speed has been measured.
            if (active && state.speed > 0L) {
                StoreTransferStatistics(done = done, total = total, speed = state.speed)
            }

            // Integer division by 1,048,576 (2^20) truncates, so 1,572,864 bytes shows as 1 MiB.
            if (total > 0L) {
                Text(
                    "${done / 1_048_576} / ${total / 1_048_576} MiB",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Stored error text is hidden while active, because the status line then carries the
            // live stage.
            if (!active) {
                val error = record.optString("error")
                if (error.isNotBlank()) {
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
