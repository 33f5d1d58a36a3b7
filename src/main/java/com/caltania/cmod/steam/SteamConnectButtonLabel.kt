/*
 * Shows the Steam connect button's label, asking to retry the connection when a saved account
 * exists and to connect otherwise.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Suppress("UNUSED_PARAMETER")
internal class SteamConnectButtonLabel(
    private val state: SteamUiSnapshot,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = if (state.savedAccount) uiStr(R.string.steam_ui_retry_connection) else uiStr(R.string.steam_ui_connect))
    }
}
