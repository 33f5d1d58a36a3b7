/*
 * Wraps GeneralGroupContent in a GroupCard and passes the same model and callbacks straight
 * through. This class adds only the card around it.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class GeneralGroupItem(
    private val model: SettingsModel,
    private val callbacks: SettingsCallbacks,
) {
    @Composable
    fun LazyItemScope.Content() {
        GroupCard {
            GeneralGroupContent(model = model, callbacks = callbacks)
        }
    }
}
