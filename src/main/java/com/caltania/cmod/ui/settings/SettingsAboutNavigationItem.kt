/*
 * Renders a settings-list row with an info icon and the about label; tapping it asks the hosting
 * activity to show its about dialog.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class SettingsAboutNavigationItem(
    private val activity: MainActivity?,
) {
    @Composable
    fun LazyItemScope.Content() {
        // With a null activity the tap does nothing, but the row is still shown.
        NavigationRow(Icons.Outlined.Info, uiStr(R.string.about), null) { activity?.showAboutDialog() }
    }
}
