package com.caltania.cmod.ui.shortcut

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import com.caltania.cmod.R
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.ui.uiStr

/** One category of the shortcut editor's list. */
class ShortcutCategoryItemV2(val label: String, val icon: ImageVector)

@Composable
fun ShortcutEditorTitle(state: ShortcutEditorStateV2) {
    Column {
        Text(uiStr(R.string.ui_shortcut_settings), style = MaterialTheme.typography.titleMedium)
        Text(state.shortcut.name, style = MaterialTheme.typography.bodySmall)
    }
}

/** Back: writes the edits to the shortcut's file, then closes the editor. */
@Composable
fun ShortcutEditorNavigationIcon(shortcut: Shortcut, state: ShortcutEditorStateV2, fragment: Fragment, close: () -> Unit) {
    IconButton(onClick = { state.save(); close() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, uiStr(R.string.common_ui_close))
    }
}

@Composable
fun ShortcutPresetsIcon() {
    Icon(Icons.Filled.MoreVert, uiStr(R.string.ui_presets))
}

/** Presets menu: import a preset file, export this shortcut's settings, copy another shortcut's. */
@Composable
fun ColumnScope.ShortcutEditorMenuItems(
    importLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    shortcut: Shortcut,
    presetsMenu: MutableState<Boolean>,
    copyDialog: MutableState<Boolean>,
) {
    DropdownMenuItem(text = { Text(uiStr(R.string.ui_preset_import_settings)) }, onClick = {
        presetsMenu.value = false
        importLauncher.launch("*/*")
    })
    DropdownMenuItem(text = { Text(uiStr(R.string.export)) }, onClick = {
        presetsMenu.value = false
        exportLauncher.launch("${shortcut.name}.desktop")
    })
    DropdownMenuItem(text = { Text(uiStr(R.string.ui_preset_import_shortcut)) }, onClick = {
        presetsMenu.value = false
        copyDialog.value = true
    })
}

@Composable
fun ShortcutCategoriesHeader() {
    Text(
        uiStr(R.string.settings),
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
fun ShortcutNavItemV2(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label, style = MaterialTheme.typography.bodyMedium) },
        icon = { Icon(icon, null) },
        selected = selected,
        onClick = onClick,
    )
}
