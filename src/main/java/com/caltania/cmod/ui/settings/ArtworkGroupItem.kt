/*
 * Renders one settings card holding three on/off switches with dividers between them. Each switch
 * does not change the model itself. It reports its new value through callbacks.onBooleanChanged
 * under its own fixed string key, and the shown state comes back from what is read at composition.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caltania.cmod.R
import com.caltania.cmod.ui.library.rememberArtworkMotionEnabled
import com.caltania.cmod.ui.uiStr

/**
 * The class holds the model and callbacks. Content is an extension on LazyItemScope, so it can
 * only be called from inside a lazy list item.
 */
class ArtworkGroupItem(
    private val model: SettingsModel,
    private val callbacks: SettingsCallbacks,
) {
    @Composable
    fun LazyItemScope.Content() {
        GroupCard {
            ToggleRow(
                label = uiStr(R.string.ui_download_game_artwork_automatically),
                checked = model.autoDownloadGameArtwork,
                infoContent = null,
                onToggle = { callbacks.onBooleanChanged("auto_download_game_artwork", it) },
            )
            GroupDivider()
            ToggleRow(
                label = uiStr(R.string.ui_game_saves_for_all_shortcuts),
                checked = model.gameSavesAllShortcuts,
                infoContent = null,
                onToggle = { callbacks.onBooleanChanged("game_saves_all_shortcuts", it) },
            )
            GroupDivider()
            // Unlike the two rows above, the checked state comes from
            // rememberArtworkMotionEnabled() rather than from SettingsModel.
            ToggleRow(
                label = uiStr(R.string.ui_animated_artwork),
                checked = rememberArtworkMotionEnabled(),
                onToggle = { callbacks.onBooleanChanged("animated_artwork", it) },
            )
        }
    }
}
