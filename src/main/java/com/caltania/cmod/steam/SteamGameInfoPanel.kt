/*
 * Draws two side-by-side tiles for one Steam app, one for game details and one for achievements,
 * and opens a dialog when either tile is tapped. SteamGameInfoPanel reads the observed Steam state
 * and a snapshot of the game for appId. A LaunchedEffect uses them to request the user's profile
 * and then the app's achievements, each at most once per appId. The info dialog reads developer,
 * publisher and release date from the snapshot's info JSON, and playtime from its play JSON. The
 * achievements dialog passes the shared visibility state to SteamAchievementsPanelContent.
 * SteamInfoAction draws each tile and changes its layout and colours for landscape and focused.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltania.cmod.R
import com.caltania.cmod.ui.theme.WinZShapes
import com.caltania.cmod.ui.uiStr
import java.text.DateFormat
import java.util.Date

@Composable
fun SteamGameInfoPanel(appId: Int, landscape: Boolean = false, focused: Boolean = false) {
    val context = LocalContext.current
    val steam = observeSteam()
    val game = rememberSteamGameSnapshot(context, appId)
    val achievements = game.achievements
    // The MutableState object is kept as well as the delegate below, so
    // SteamAchievementsPanelContent gets the same flag and can read or clear it; keying on appId
    // resets it when the app changes.
    val achievementsShown = remember(appId) { mutableStateOf(false) }
    var showAchievements by achievementsShown
    var showInfo by remember(appId) { mutableStateOf(false) }
    // These flags are remembered per appId, so each automatic request fires at most once for an
    // app while this panel stays composed.
    var autoProfileRequested by remember(appId) { mutableStateOf(false) }
    var autoAchievementsRequested by remember(appId) { mutableStateOf(false) }
    val profileBusy = SteamUserData.busy()
    // Loads the profile first (it carries playtime), then the achievements, each once per app.
    LaunchedEffect(appId, steam.signedIn, steam.libraryLoading, steam.gameActive, profileBusy, game.ready) {
        // Returning early sets no flag, so nothing is lost: when a key such as profileBusy or
        // steam.signedIn later changes, the effect runs again and retries.
        if (
            !game.ready ||
            !steam.signedIn ||
            steam.libraryLoading ||
            steam.gameActive ||
            profileBusy
        ) {
            return@LaunchedEffect
        }
        // Each run issues at most one request. If game.play is already present the profile is
        // skipped and achievements are requested straight away. Otherwise achievements wait for a
        // later run, started when one of the keys changes, for example profileBusy.
        if (!autoProfileRequested && game.play == null) {
            autoProfileRequested = true
            SteamUserData.refreshProfile(context)
        } else if (!autoAchievementsRequested) {
            autoAchievementsRequested = true
            SteamUserData.refreshAchievements(context, appId)
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SteamInfoAction(
            icon = Icons.Outlined.Info,
            label = uiStr(R.string.steam_ui_game_info),
            landscape = landscape,
            focused = focused,
            modifier = Modifier.weight(1f),
            onClick = { showInfo = true },
        )
        SteamInfoAction(
            icon = Icons.Outlined.EmojiEvents,
            label = achievements?.let { items -> "${items.count { it.unlocked }} / ${items.size}" }
                ?: uiStr(R.string.steam_ui_achievements),
            landscape = landscape,
            focused = focused,
            modifier = Modifier.weight(1f),
            onClick = { showAchievements = true },
        )
    }
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            title = { Text(uiStr(R.string.steam_ui_game_info)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    val common = game.info.optJSONObject("common")
                    val associations = common?.optJSONObject("associations")
                    for ((type, label) in listOf(
                        "developer" to uiStr(R.string.steam_ui_developer),
                        "publisher" to uiStr(R.string.steam_ui_publisher),
                    )) {
                        // This collects the name from every association object whose "type" equals
                        // the current key. Non-object entries are dropped by mapNotNull and blank
                        // names by the filter. Several developers end up joined with ", ".
                        val names = associations?.let { associations ->
                            associations.keys().asSequence()
                                .mapNotNull(associations::optJSONObject)
                                .filter { it.optString("type") == type }
                                .map { it.optString("name") }
                                .filter(String::isNotBlank)
                                .toList()
                        }.orEmpty()
                        // Without matching associations, fall back to the "extended" section.
                        val value = names.joinToString(", ").ifBlank {
                            game.info.optJSONObject("extended")?.optString(type).orEmpty()
                        }
                        // The row is left out entirely when neither the associations nor the
                        // extended section yield a value.
                        if (value.isNotBlank()) Text("$label: $value")
                    }
                    // steam_release_date is read as Unix seconds and multiplied by 1000 for Date's
                    // milliseconds, so 1600000000 becomes 1600000000000 ms. A missing or zero
                    // value hides the line.
                    val release = common?.optLong("steam_release_date") ?: 0L
                    if (release > 0L) {
                        Text(
                            uiStr(
                                R.string.steam_ui_release,
                                DateFormat.getDateInstance().format(Date(release * 1000L))
                            )
                        )
                    }
                    game.play?.let { play ->
                        Text(uiStr(R.string.steam_ui_playtime, "%.1f".format(play.optLong("playtimeForever") / 60.0)))
                        play.optLong("rtimeLastPlayed").takeIf { it > 0L }?.let { last ->
                            Text(uiStr(R.string.steam_ui_last_played, DateFormat.getDateInstance().format(Date(last * 1000L))))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text(uiStr(android.R.string.ok)) } },
        )
    }
    if (showAchievements) {
        // A bare Dialog with a Surface is used here instead of AlertDialog, so the achievements
        // content supplies its own layout and controls.
        Dialog(onDismissRequest = { showAchievements = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                SteamAchievementsPanelContent(achievements, appId, achievementsShown, steam, context)
            }
        }
    }
}

@Composable
private fun SteamInfoAction(icon: ImageVector, label: String, landscape: Boolean, focused: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = WinZShapes.medium
    // Landscape tiles get a taller minimum height, 60 dp instead of 48 dp, because they stack the
    // icon above the label.
    val tileModifier = modifier.heightIn(min = if (landscape) 60.dp else 48.dp)
    // focused takes priority over landscape for the fill colour. Content and border colours switch
    // to white in either case, to stay readable on the dark or translucent fill.
    val containerColor = when {
        focused -> Color.Black.copy(alpha = 0.58f)
        landscape -> Color.White.copy(alpha = 0.10f)
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val contentColor = if (landscape || focused) Color.White else MaterialTheme.colorScheme.onSurface
    val borderColor = if (landscape || focused) Color.White.copy(alpha = 0.16f)
    else MaterialTheme.colorScheme.outlineVariant
    Surface(
        onClick = onClick,
        modifier = tileModifier,
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        border = BorderStroke(1.dp, borderColor),
    ) {
        // Landscape puts the icon above a centred labelSmall text. Portrait puts the icon beside a
        // labelMedium text. Both cut labels off at two lines with an ellipsis.
        if (landscape) {
            Column(
                modifier = Modifier.padding(horizontal = 3.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon has no content description because the label text in the same tile
                // already names the action.
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
                Text(
                    label,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        } else {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    label,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
