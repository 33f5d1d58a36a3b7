/*
 * Draws one store entry, Steam or GOG, as a tappable header row, a divider, then a row holding an
 * integration switch and a settings button. The gog flag chooses the icon, title, library activity
 * and which settings object the switch writes. The enabled flag chooses the header's target, the
 * subtitle and the switch position. A failed switch write is reported through the shared error
 * state, and a successful one clears it.
 */
package com.caltania.cmod.steam

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.gog.GogActivity
import com.caltania.cmod.gog.GogSettings
import com.caltania.cmod.ui.uiStr

/**
 * Every input is fixed at construction. The switch only shows a new position when the caller
 * builds this object again with a new enabled value. The settings class is opened by the gear
 * button, and by the header when the store is disabled.
 */
internal class StoreSectionContent(
    private val activity: StoresActivity,
    private val enabled: Boolean,
    private val settings: Class<out ImmersiveSteamActivity>,
    private val gog: Boolean,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // An enabled store opens its library, a disabled one its settings screen
                    val target = if (enabled) {
                        if (gog) GogActivity::class.java else SteamActivity::class.java
                    } else {
                        settings
                    }
                    activity.startActivity(Intent(activity, target))
                }
                .padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(if (gog) R.drawable.ic_gog else R.drawable.ic_steam),
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = if (gog) Color.Unspecified else Color.White,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (gog) "GOG" else "Steam",
                    style = MaterialTheme.typography.titleLarge,
                )
                // The same disabled string resource is shown for both Steam and GOG.
                Text(
                    uiStr(if (enabled) R.string.steam_ui_account_downloads else R.string.gog_integration_disabled),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(Icons.Outlined.ChevronRight, contentDescription = null)
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                uiStr(R.string.store_integration, if (gog) "GOG" else "Steam"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Switch(
                checked = enabled,
                onCheckedChange = { checked ->
                    val failure = runCatching {
                        if (gog) {
                            GogSettings.setEnabled(activity, checked)
                        } else {
                            SteamSettings.setEnabled(activity, checked)
                        }
                    }.exceptionOrNull()
                    error.value = failure?.message ?: ""
                },
            )
            // The gear opens the settings screen whether the store is enabled or not.
            IconButton(onClick = { activity.startActivity(Intent(activity, settings)) }) {
                Icon(Icons.Outlined.Settings, contentDescription = null)
            }
        }
    }
}
