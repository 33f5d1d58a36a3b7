/*
 * Shows the action icon for a game entry. Installed games get a play arrow in the primary color;
 * all others get a download arrow in the muted onSurfaceVariant color.
 */
package com.caltania.cmod.steam

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
internal fun GameActionIcon(
    isInstalled: Boolean,
) {
    Icon(
        imageVector = if (isInstalled) Icons.Outlined.PlayArrow else Icons.Outlined.Download,
        contentDescription = if (isInstalled) uiStr(R.string.steam_ui_game_details) else uiStr(R.string.steam_ui_download_game),
        tint = if (isInstalled) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}
