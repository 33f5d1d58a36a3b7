/*
 * Adds one lazy-list item holding the Steam account card, passing an empty JSON object when no
 * profile exists and the app count.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.lazy.LazyListScope
import com.caltania.cmod.ui.library.LibraryItem
import org.json.JSONObject

private fun LazyListScope.SettingsScreen(
    profile: JSONObject?,
    state: SteamUiSnapshot,
    apps: List<LibraryItem>,
    installed: Int,
) {
    item {
        SteamAccountCard(profile ?: JSONObject(), state.signedIn, apps.size, installed)
    }
}
