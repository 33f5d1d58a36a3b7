/*
 * Renders a settings-list row with an apps icon and the components label; tapping it goes straight
 * to the shared callbacks' component-opening handler.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class SettingsComponentsNavigationItem(
    private val callbacks: SettingsCallbacks,
) {
    @Composable
    fun LazyItemScope.Content() {
        // No second line of text is passed here, unlike the updates row.
        NavigationRow(Icons.Outlined.Apps, uiStr(R.string.ui_components), null, callbacks::onOpenComponents)
    }
}
