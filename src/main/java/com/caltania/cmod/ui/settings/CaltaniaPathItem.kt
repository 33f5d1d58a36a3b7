/*
 * Shows a single tappable storage row whose subtitle is the current model.caltaniaPath, and hands
 * any tap to callbacks.onChooseCaltaniaPath.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.runtime.Composable

import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

class CaltaniaPathItem(
    private val model: SettingsModel,
    private val callbacks: SettingsCallbacks,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A bound method reference is passed, so the row calls onChooseCaltaniaPath with no
        // arguments and gets no result back.
        NavigationRow(
            title = uiStr(R.string.ui_caltania_path),
            subtitle = model.caltaniaPath,
            icon = Icons.Outlined.Storage,
            onClick = callbacks::onChooseCaltaniaPath,
        )
    }
}
