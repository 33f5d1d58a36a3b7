/*
 * Shows a card for one store's current or most recent download, built from the live StoreSnapshot
 * and an optional saved transfer JSON. When the snapshot is busy on the same game, the card shows
 * live stage, progress and a button that cancels the session. Otherwise it shows the saved status,
 * byte counts, any error, and a resume or retry button that starts StoreDownloadService again with
 * the saved container and upload. With nothing running and no transfer, it shows only a plain
 * message.
 */
package com.caltania.cmod.stores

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import org.json.JSONObject

@Composable
fun StoreTransferPanel(
    store: LudashiStore,
    state: StoreSnapshot,
    modifier: Modifier = Modifier,
    transfer: JSONObject? = null,
) {
    val context = LocalContext.current
    if (!state.busy && transfer == null) {
        Text(uiStr(R.string.store_no_downloads), modifier)
        return
    }
    // Prefers the game embedded in the transfer, else the snapshot's game whose id equals
    // state.active; it is recomputed only when these three inputs change.
    val game = remember(state.games, state.active, transfer) {
        transfer?.optJSONObject("game")?.let { StoreGame.parse(it) }
            ?: state.games.firstOrNull { it.id == state.active }
    }
    // A busy snapshot working on a different game counts as inactive, so the saved transfer is
    // shown without a resume button.
    val active = state.busy && state.active == game?.id
    val status = transfer?.optString("status").orEmpty()
    val displayStatus = if (active) state.stage else uiStr(when (status) {
        "completed" -> R.string.store_download_complete
        "failed" -> R.string.store_download_failed
        else -> R.string.store_download_paused
    })
    // Live counters come from the snapshot; saved ones come from the JSON, falling back to 0 when
    // there is no transfer.
    val done = if (active) state.done else transfer?.optLong("done") ?: 0L
    val total = if (active) state.total else transfer?.optLong("total") ?: 0L
    OutlinedCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Glide shows store.icon if the game image fails to load, and the request is
                // cleared when the view is released.
                AndroidView(
                    factory = { context -> ImageView(context) },
                    modifier = Modifier.size(48.dp),
                    onRelease = { view -> Glide.with(view.context.applicationContext).clear(view) },
                    update = { image -> Glide.with(image).load(game?.image).error(store.icon).into(image) },
                )
                Column(Modifier.weight(1f)) {
                    Text(game?.title ?: store.title, style = MaterialTheme.typography.titleSmall)
                    Text(displayStatus, style = MaterialTheme.typography.bodySmall)
                }
                if (active) {
                    TextButton(onClick = { StoreSessions.cancel(store) }) { Text(uiStr(R.string.store_download_later)) }
                } else if (status != "completed" && !state.busy && state.signedIn && game != null) {
                    // Needs a known game, a signed-in store and no busy session; container falls
                    // back to 0 and upload to null when there is no transfer.
                    TextButton(onClick = {
                        context.startForegroundService(
                            Intent(context, StoreDownloadService::class.java)
                                .putExtra("store", store.id)
                                .putExtra("game", game.json().toString())
                                .putExtra("container", transfer?.optInt("container") ?: 0)
                                .putExtra("upload", transfer?.optString("upload")),
                        )
                    }) { Text(uiStr(if (status == "failed") R.string.store_retry else R.string.store_resume_download)) }
                }
            }
            if (active) {
                // The fraction is clamped, so done 3 MiB of total 2 MiB shows as 1.0; an unknown
                // total shows an indeterminate bar.
                if (total > 0) LinearProgressIndicator({ (done.toFloat() / total).coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                else LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (active && state.speed > 0) StoreTransferStatistics(done, total, state.speed)
            // Integer division by 1048576 truncates, so 1572864 bytes reads as 1 MiB.
            if (total > 0) Text("${done / 1048576} / ${total / 1048576} MiB")
            // A saved error is shown only outside an active session, and only when it is not
            // blank.
            if (!active) transfer?.optString("error").takeIf { !it.isNullOrBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
