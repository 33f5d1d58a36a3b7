/*
 * Renders the app-updates settings row, with a second line about checking upstream updates;
 * tapping it passes the hosting activity to UpstreamUpdates.show.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.core.UpstreamUpdates
import com.caltania.cmod.ui.uiStr

internal class SettingsUpdatesNavigationItem(
    private val activity: MainActivity?,
) {
    @Composable
    fun LazyItemScope.Content() {
        NavigationRow(Icons.Outlined.Refresh, uiStr(R.string.ui_app_updates), uiStr(R.string.ui_check_for_upstream_updates)) {
            // let skips the call when the activity is null, so the row does nothing without a host
            // activity.
            activity?.let(UpstreamUpdates::show)
        }
    }
}
