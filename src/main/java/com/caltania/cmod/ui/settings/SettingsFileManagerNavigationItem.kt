package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class SettingsFileManagerNavigationItem(
    private val activity: MainActivity?,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Navigates by menu destination id, so this row opens the same destination as the file
        // manager menu entry. With no activity the click is a no-op; the row is still shown.
        NavigationRow(Icons.Outlined.FolderOpen, uiStr(R.string.ui_file_manager), null) {
            activity?.navigateToMainDestination(R.id.main_menu_file_manager)
        }
    }
}
