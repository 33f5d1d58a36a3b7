package com.caltania.cmod.steam

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

/**
 * Stand-in for the Steam friends pane of the in-game sidebar while the Steam client (an outside
 * host) and the session code that steam/SteamFriendsScreen.kt needs (SteamSocial, SteamSession)
 * are not in the build: it says that Steam friends are not available. Delete this file when
 * steam/SteamFriendsScreen.kt joins the build.
 */
@Composable
fun SteamFriendsScreen(onBack: (() -> Unit)? = null) {
    Column(Modifier.padding(12.dp)) {
        Text(uiStr(R.string.steam_friends), style = MaterialTheme.typography.titleLarge)
        Text(uiStr(R.string.steam_social_disabled))
    }
}
