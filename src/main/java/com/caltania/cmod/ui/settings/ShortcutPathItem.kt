/*
 * Shows one tappable folder row whose subtitle is model.shortcutPath, the shortcut export
 * location, and sends any tap to callbacks.onChooseShortcutPath.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable

import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

class ShortcutPathItem(
    private val model: SettingsModel,
    private val callbacks: SettingsCallbacks,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Built the same way as CaltaniaPathItem, differing only in title, subtitle source, icon
        // and callback.
        NavigationRow(
            title = uiStr(R.string.ui_shortcut_export_path),
            subtitle = model.shortcutPath,
            icon = Icons.Outlined.FolderOpen,
            onClick = callbacks::onChooseShortcutPath,
        )
    }
}
