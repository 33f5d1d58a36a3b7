/*
 * Composable label that reads Uninstall for games and Remove otherwise.
 */
package com.caltania.cmod.storage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class StorageUninstallLabel(private val isGame: Boolean) {
    @Composable
    operator fun RowScope.invoke() {
        // isGame is fixed when the label is constructed.
        Text(if (isGame) uiStr(R.string.steam_ui_uninstall) else uiStr(R.string.remove))
    }
}
