/*
 * Builds the action row of a game sheet inside a FlowRow: a play-or-install button, a favorite
 * toggle and, for games that are not installed, an add-to-library toggle. The favorite and added
 * flags live in MutableState owned by the caller. Each toggle flips that state first and then
 * stores the new value, so the labels recompose at once and the stored value matches the screen.
 * Favorites are written to the "steam-settings" preferences and then SteamGames.changed() is
 * called; added flags go through SteamLibrary.setAdded.
 */
package com.caltania.cmod.steam

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Suppress("UNUSED_PARAMETER")
@OptIn(ExperimentalLayoutApi::class)
internal class SteamGameSheetActions(
    private val installed: Boolean,
    private val snapshot: SteamUiSnapshot,
    private val dismiss: () -> Unit,
    private val context: Context,
    private val id: Int,
    private val addedState: MutableState<Boolean>,
    private val favoriteState: MutableState<Boolean>,
) {
    /**
     * Play is always enabled for installed games. For example, with installed false, signedIn
     * true, downloading false, gameActive false and installRequestId 0, Install is enabled; any
     * nonzero installRequestId disables it.
     */
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Installing needs a signed-in, idle session with no pending install request
        val primaryEnabled =
            installed ||
                (
                    snapshot.signedIn &&
                        !snapshot.downloading &&
                        !snapshot.gameActive &&
                        SteamSession.installRequestId == 0
                )
        val launchOrInstall = {
            if (installed) {
                dismiss()
                SteamLibrary.open(context, "steam://$id")
            } else {
                // Only reachable while the button is enabled, so the session checks above already
                // hold.
                SteamSession.install(id)
            }
        }
        Button(
            onClick = launchOrInstall,
            enabled = primaryEnabled,
            modifier = Modifier.widthIn(min = 150.dp),
        ) {
            Text(
                text = if (installed) uiStr(R.string.common_play) else uiStr(R.string.common_install),
                fontWeight = FontWeight.Bold,
            )
        }
        // The value is inverted before it is saved, so "favorite-<id>" always receives the new
        // flag; apply() writes the preferences asynchronously.
        val toggleFavorite = {
            favoriteState.value = !favoriteState.value
            context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("favorite-$id", favoriteState.value)
                .apply()
            SteamGames.changed()
        }
        FilledTonalButton(
            onClick = toggleFavorite,
            modifier = Modifier.widthIn(min = 150.dp),
        ) {
            Text(
                text =
                    if (favoriteState.value) {
                        uiStr(R.string.steam_ui_remove_favorites)
                    } else {
                        uiStr(R.string.steam_ui_favorite)
                    },
                fontWeight = FontWeight.Bold,
            )
        }
        // The add-to-library toggle is shown only for games that are not installed.
        if (!installed) {
            // As with favorites, the flag is flipped first and the new value is passed to
            // SteamLibrary.setAdded.
            val toggleAdded = {
                addedState.value = !addedState.value
                SteamLibrary.setAdded(context, id, addedState.value)
            }
            OutlinedButton(
                onClick = toggleAdded,
                modifier = Modifier.widthIn(min = 150.dp),
            ) {
                Text(
                    "+",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = if (addedState.value) "Added" else "Add to Library",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
