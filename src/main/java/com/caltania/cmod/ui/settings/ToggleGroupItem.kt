/*
 * Groups six boolean settings into one card of toggle rows separated by dividers. Each row reads
 * its checked state from a SettingsModel field and, on toggle, calls onBooleanChanged with a
 * string key and the new value, leaving storage and model refresh to the callbacks.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R

@Composable
internal fun LazyItemScope.ToggleGroupItem(
    model: SettingsModel,
    callbacks: SettingsCallbacks,
) {
    // Dividers sit only between rows, so adding a row means adding one divider before it.
    GroupCard {
        ToggleRow(
            label = stringResource(R.string.enable_file_provider),
            checked = model.fileProvider,
            onToggle = { callbacks.onBooleanChanged("enable_file_provider", it) },
        )
        GroupDivider()
        ToggleRow(
            label = stringResource(R.string.open_with_android_browser),
            checked = model.openInBrowser,
            onToggle = { callbacks.onBooleanChanged("open_with_android_browser", it) },
        )
        GroupDivider()
        ToggleRow(
            label = stringResource(R.string.share_android_clipboard),
            checked = model.shareClipboard,
            onToggle = { callbacks.onBooleanChanged("share_android_clipboard", it) },
        )
        GroupDivider()
        ToggleRow(
            label = stringResource(R.string.pause_resume_wine),
            checked = model.pauseWine,
            onToggle = { callbacks.onBooleanChanged("pause_resume_wine", it) },
        )
        GroupDivider()
        // Here the key, high_refresh_rate_mode, differs from the label resource name; the other
        // five rows use the same text for both.
        ToggleRow(
            label = stringResource(R.string.high_refresh_rate),
            checked = model.highRefreshRate,
            onToggle = { callbacks.onBooleanChanged("high_refresh_rate_mode", it) },
        )
        GroupDivider()
        ToggleRow(
            label = stringResource(R.string.remove_loading_bar_when_booting_games),
            checked = model.removeLoadingBar,
            onToggle = { callbacks.onBooleanChanged("remove_loading_bar_when_booting_games", it) },
        )
    }
}
