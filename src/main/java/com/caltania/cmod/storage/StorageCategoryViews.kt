/*
 * Draws pieces of the storage dashboard in Compose: a tappable row for each category and a tile
 * for a title over a value. Each row shows the category's icon, title and used size, plus a bar of
 * used against total. Each category maps through three exhaustive when expressions to a title, an
 * icon and a fixed color. The row uses that color for both the icon tint and the bar, so the two
 * always match. Backup parts get string resource ids in the same style, so a new enum entry fails
 * to compile until every mapping covers it.
 */
package com.caltania.cmod.storage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Android
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import java.util.Locale

// Categories shown on the storage dashboard; SYSTEM and OTHER are hidden.
internal val visibleCategories = StorageCategory.entries.filterNot {
    // filterNot keeps the enum's declaration order, so the dashboard lists GAMES through LOGS as
    // declared.
    it == StorageCategory.SYSTEM || it == StorageCategory.OTHER
}

/**
 * used and total are byte counts; used appears as text through bytes and as a fraction of total in
 * the bar, and onClick fires for a tap anywhere on the card.
 */
@Composable internal fun CategoryRow(category: StorageCategory, used: Long, total: Long, onClick: () -> Unit) {
    OutlinedCard(onClick, shape = RoundedCornerShape(18.dp)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the title text beside it already names
            // the category.
            Icon(categoryIcon(category), contentDescription = null, tint = categoryColor(category))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // weight(1f) gives the title all spare width, which pins the size text to the
                    // right edge.
                    Text(categoryTitle(category), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    Text(bytes(used), style = MaterialTheme.typography.labelLarge)
                }
                // The fraction is used over total clamped to 0..1, and 0 when total is zero or
                // negative, so there is no division by zero. For example, 3 GiB of 12 GiB fills a
                // quarter, and used above total fills the whole bar.
                LinearProgressIndicator(
                    progress = { if (total > 0L) (used.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f },
                    modifier = Modifier.fillMaxWidth(),
                    color = categoryColor(category),
                )
            }
            Icon(Icons.Outlined.ChevronRight, null)
        }
    }
}

// A title over a value, for the dashboard's total; nonProminent draws it outlined, not filled.
@Composable internal fun Tile(title: String, value: String, nonProminent: Boolean = false) {
    // One column body serves both card styles, so only the container differs between outlined and
    // filled.
    val content: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.headlineMedium)
        }
    }
    if (nonProminent) OutlinedCard(shape = RoundedCornerShape(18.dp), content = content)
    else Card(shape = RoundedCornerShape(18.dp), content = content)
}

/**
 * Gives the localized label for each category, resolved through uiStr; SYSTEM and OTHER have
 * labels even though the dashboard hides them.
 */
internal fun categoryTitle(c: StorageCategory) = when (c) {
    StorageCategory.GAMES -> uiStr(R.string.storage_games)
    StorageCategory.COMPONENTS -> uiStr(R.string.storage_components)
    StorageCategory.CONTAINERS -> uiStr(R.string.storage_containers)
    StorageCategory.DOWNLOADS -> uiStr(R.string.storage_downloads)
    StorageCategory.CACHE -> uiStr(R.string.storage_cache)
    StorageCategory.BACKUPS -> uiStr(R.string.storage_backups)
    StorageCategory.LOGS -> uiStr(R.string.storage_logs)
    StorageCategory.SYSTEM -> uiStr(R.string.storage_system)
    StorageCategory.OTHER -> uiStr(R.string.storage_other)
}

internal fun categoryIcon(c: StorageCategory): ImageVector = when (c) {
    StorageCategory.GAMES -> Icons.Outlined.SportsEsports
    StorageCategory.COMPONENTS -> Icons.Outlined.Extension
    StorageCategory.CONTAINERS -> Icons.Outlined.Dns
    StorageCategory.DOWNLOADS -> Icons.Outlined.Download
    StorageCategory.CACHE -> Icons.Outlined.CleaningServices
    StorageCategory.BACKUPS -> Icons.Outlined.Backup
    StorageCategory.LOGS -> Icons.Outlined.Description
    StorageCategory.SYSTEM -> Icons.Outlined.Android
    StorageCategory.OTHER -> Icons.Outlined.FolderOpen
}

/**
 * The colors are fixed opaque ARGB values that do not follow the theme.
 */
internal fun categoryColor(c: StorageCategory) = when (c) {
    StorageCategory.GAMES -> Color(0xFFAD85DE)
    StorageCategory.COMPONENTS -> Color(0xFF63C7B6)
    StorageCategory.CONTAINERS -> Color(0xFF75A6F1)
    StorageCategory.DOWNLOADS -> Color(0xFFE6B85C)
    StorageCategory.CACHE -> Color(0xFFE39C72)
    StorageCategory.BACKUPS -> Color(0xFF7CC98B)
    StorageCategory.LOGS -> Color(0xFFD285A6)
    StorageCategory.SYSTEM -> Color(0xFF9CA7BC)
    StorageCategory.OTHER -> Color(0xFF888A96)
}

// Formats a byte count using binary units (B, KiB, MiB, GiB, TiB).
fun bytes(value: Long): String {
    val units = listOf("B", "KiB", "MiB", "GiB", "TiB")
    var d = value.toDouble()
    var i = 0
    // Divides by 1024 while the value is at least 1024, stopping at TiB. For example, 1536 becomes
    // 1.5 with i = 1, and 5 PiB stays in TiB as 5120.0 TiB.
    while (d >= 1024.0 && i < units.lastIndex) {
        d /= 1024
        i++
    }
    // Values under 1024 print as the exact integer; larger ones get one decimal with the default
    // locale's separator, so 1536 may show as 1,5 KiB. Negative values skip the loop and print as
    // raw bytes.
    return if (i == 0) "$value B" else String.format(Locale.getDefault(), "%.1f %s", d, units[i])
}

// Title and description of each part in the export dialog; exhaustive like categoryTitle.
internal val BackupPart.titleRes: Int
    get() = when (this) {
        BackupPart.COMPONENTS -> R.string.storage_components
        BackupPart.GAMES -> R.string.storage_games
        BackupPart.SAVES -> R.string.storage_part_saves
        BackupPart.SETTINGS -> R.string.settings
    }

/**
 * Gives the resource id of the description that goes with titleRes for each part.
 */
internal val BackupPart.descriptionRes: Int
    get() = when (this) {
        BackupPart.COMPONENTS -> R.string.storage_part_components_description
        BackupPart.GAMES -> R.string.storage_part_games_description
        BackupPart.SAVES -> R.string.storage_part_saves_description
        BackupPart.SETTINGS -> R.string.storage_part_settings_description
    }
