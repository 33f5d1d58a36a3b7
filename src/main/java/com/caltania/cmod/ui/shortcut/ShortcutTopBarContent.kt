/*
 * Builds the shortcut editor's top app bar, with a title and navigation icon driven by the editor
 * state and a presets button that opens a dropdown of editor actions. The caller owns both
 * MutableState flags. The button sets presetsMenu to true and dismissing the menu sets it to
 * false. The menu items get that same flag, plus copyDialog and both launchers.
 */
package com.caltania.cmod.ui.shortcut

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.fragment.app.Fragment
import com.caltania.cmod.container.Shortcut

class ShortcutTopBarContent(
    private val state: ShortcutEditorStateV2,
    private val shortcut: Shortcut,
    private val fragment: Fragment,
    private val close: () -> Unit,
    private val presetsMenu: MutableState<Boolean>,
    private val importLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val copyDialog: MutableState<Boolean>,
) {
    /**
     * TopAppBar is an experimental Material 3 API, so this function has to opt in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { ShortcutEditorTitle(state) },
            navigationIcon = { ShortcutEditorNavigationIcon(shortcut, state, fragment, close) },
            actions =
                {
                    Box {
                        IconButton(onClick = { presetsMenu.value = true }) { ShortcutPresetsIcon() }
                        // The shared Box anchors the dropdown to the presets button. Visibility is
                        // read from presetsMenu on each recomposition, so anything that clears the
                        // flag closes the menu.
                        DropdownMenu(expanded = presetsMenu.value, onDismissRequest = { presetsMenu.value = false }) {
                            ShortcutEditorMenuItems(importLauncher, exportLauncher, shortcut, presetsMenu, copyDialog)
                        }
                    }
                },
        )
    }
}
