package com.caltania.cmod.steam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.library.LibraryItem
import com.caltania.cmod.ui.uiStr

/** A library entry: its cover (cached artwork, else the store's) with name and install state. */
@Composable
fun LibraryGameCard(item: LibraryItem, onClick: () -> Unit) {
    val context = LocalContext.current
    val id = SteamLibrary.appId(item.shortcutPath)
    LaunchedEffect(item.shortcutPath, item.coverPath) {
        if (item.coverPath == null) SteamLibrary.requestArtwork(context, item.shortcutPath, "cover")
    }
    OutlinedCard(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        SteamArt(
            item.coverPath?.let { "file://$it" }
                ?: "https://shared.steamstatic.com/store_item_assets/steam/apps/$id/library_600x900_2x.jpg",
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(14.dp)),
        )
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            Text(item.containerName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Empty-tab text: tab 2 has no installed games, tab 4 no demos, any other no games. */
fun Int.emptyTitle(): String = when (this) {
    2 -> R.string.steam_ui_no_installed
    4 -> R.string.steam_ui_no_demos
    else -> R.string.steam_ui_no_games
}.uiStr()

@Composable
fun EmptyState(title: String, body: String, icon: ImageVector, action: String, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        OutlinedButton(onAction) { Text(action) }
    }
}

/** A download request is queued and its download has not started yet. */
val SteamUiSnapshot.launching: Boolean
    get() = SteamSession.installRequestId != 0 && !downloading

/** The active download's share, 0 to 1. */
val SteamUiSnapshot.downloadProgress: Float
    get() = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f

@Composable
fun SteamProgressCard(
    id: Int,
    icon: String,
    title: String,
    status: String,
    progress: Float,
    indeterminate: Boolean,
    actionLabel: String,
    actionIcon: ImageVector,
    onAction: () -> Unit,
    enabled: Boolean,
    showRemove: Boolean,
    removeEnabled: Boolean,
    onRemove: () -> Unit,
) {
    OutlinedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            SteamArt(icon, Modifier.size(width = 44.dp, height = 66.dp).clip(RoundedCornerShape(8.dp)))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title.ifBlank { "App $id" }, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                // A known total shows its share even while downloading; only an unknown one spins.
                if (indeterminate && progress <= 0f) LinearProgressIndicator(Modifier.fillMaxWidth())
                else LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                Text(steamStatusText(status), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onAction, enabled = enabled) {
                        Icon(actionIcon, null, Modifier.size(18.dp))
                        Text(actionLabel)
                    }
                    if (showRemove) TextButton(onRemove, enabled = removeEnabled) { Text(uiStr(R.string.steam_ui_remove)) }
                }
            }
        }
    }
}
