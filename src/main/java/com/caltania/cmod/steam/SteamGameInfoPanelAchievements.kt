/*
 * Renders the achievements panel for the game with the given id as a Compose column, which the
 * caller shows or hides through showAchievements. The header's refresh button calls
 * SteamUserData.refreshAchievements, and both that button and the empty-state message check
 * SteamUserData.busy with the same "achievements-$id" key, so the two keys must stay in sync. A
 * null list shows a status message, while a non-null list shows the unlocked tally and one row per
 * achievement key. The OK button only clears showAchievements.
 */
package com.caltania.cmod.steam

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

/**
 * Achievements list panel: header with refresh button, unlocked count, list and close button.
 */
@Composable
internal fun SteamAchievementsPanelContent(
    achievements: List<SteamUserData.Achievement>?,
    id: Int,
    showAchievements: MutableState<Boolean>,
    steamUiSnapshot: SteamUiSnapshot,
    context: Context,
) {
    val config = LocalConfiguration.current
    // Height is capped at 80% of screen height before padding is applied, so an 800dp tall screen
    // gives a panel at most 640dp tall.
    val panelModifier = Modifier
        .fillMaxWidth()
        .heightIn(max = (config.screenHeightDp * 0.8f).dp)
        .padding(16.dp)
    Column(
        modifier = panelModifier,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                uiStr(R.string.steam_ui_achievements),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge
            )
            // Refresh is enabled only when signed in, with no game active, and while busy does not
            // report this id's key.
            val allowed = steamUiSnapshot.signedIn
                    && !steamUiSnapshot.gameActive
                    && !SteamUserData.busy("achievements-$id")
            IconButton(
                onClick = { SteamUserData.refreshAchievements(context, id, true) },
                enabled = allowed
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }
        }
        when {
            achievements == null -> {
                // A null list means there is no data yet, and the busy check picks between a
                // loading message and a prompt to connect.
                val msg = if (SteamUserData.busy("achievements-$id"))
                    uiStr(R.string.steam_ui_loading_achievements)
                else
                    uiStr(R.string.steam_ui_connect_achievements)
                Text(msg)
            }
            else -> {
                // For example, 3 unlocked achievements out of 12 pass 3 and 12 as the format
                // arguments.
                val count = achievements.count { it.unlocked }
                Text(uiStr(R.string.steam_ui_ach_count, count, achievements.size))
                // A weight with fill = false lets the list take only its content height but shrink
                // inside the capped column, so the OK button stays below it.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Achievement keys double as item keys, so they must be unique within the
                    // list, because LazyColumn rejects duplicate keys.
                    items(achievements, key = { it.key }) { achievement ->
                        Text(achievement.key)
                    }
                }
            }
        }
        TextButton(
            onClick = { showAchievements.value = false },
            modifier = Modifier.align(Alignment.End)
        ) {
            Text(stringResource(android.R.string.ok))
        }
    }
}
