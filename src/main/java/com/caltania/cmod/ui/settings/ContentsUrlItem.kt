/*
 * Shows the downloadable-contents URL as an editable card, reading its current value from the
 * settings model and passing each edit to the settings callbacks.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
internal fun LazyItemScope.ContentsUrlItem(
    model: SettingsModel,
    callbacks: SettingsCallbacks,
) {
    EditableValueCard(
        title = uiStr(R.string.ui_downloadable_contents_url),
        value = model.contentsUrl,
        onValueChange = callbacks::onContentsUrlChanged,
    )
}
