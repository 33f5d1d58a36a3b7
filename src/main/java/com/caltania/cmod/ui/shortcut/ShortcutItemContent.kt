/*
 * Renders one shortcut from the list as a text button that opens the import dialog with that
 * shortcut's effective settings.
 */
package com.caltania.cmod.ui.shortcut

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.container.ShortcutPresetManager

@Composable
fun LazyItemScope.ShortcutItemContent(
    items: List<Shortcut>,
    index: Int,
    importDialog: MutableState<Map<String, String>?>,
    presetGroups: MutableState<List<Boolean>>,
    copyDialog: MutableState<Boolean>,
) {
    val item = items[index]
    // The click sets the import dialog's map from effectiveSettings, copies allGroups into a list
    // for presetGroups, and sets copyDialog to false.
    TextButton(onClick = { importDialog.value = ShortcutPresetManager.effectiveSettings(item); presetGroups.value = ShortcutPresetManager.allGroups().toList(); copyDialog.value = false }) {
        Text(item.name)
    }
}
