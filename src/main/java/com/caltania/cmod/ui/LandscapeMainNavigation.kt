/*
 * Shows the landscape main navigation as a rail, with the current title as its header and one item
 * per main destination. Selection and title are local state seeded once from the caller's values;
 * a tap updates both and then asks MainActivity to navigate to that destination's menu id.
 */
package com.caltania.cmod.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Gamepad
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R

/** The main destinations of the rail, in its order: menu id, title, icon. */
private val destinations = listOf(
    Triple(R.id.main_menu_file_manager, R.string.file_manager, Icons.Outlined.FolderOpen),
    Triple(R.id.main_menu_shortcuts, R.string.library, Icons.Outlined.VideoLibrary),
    Triple(R.id.main_menu_containers, R.string.containers, Icons.Outlined.Inventory2),
    Triple(R.id.main_menu_input_controls, R.string.input_controls, Icons.Outlined.Gamepad),
    Triple(R.id.main_menu_settings, R.string.settings, Icons.Outlined.Settings),
)

/**
 * The main navigation as a rail, for landscape screens that hide the toolbar and the bottom
 * navigation; it shows the current title and opens a destination through the activity.
 */
@Composable
fun LandscapeMainNavigation(activity: MainActivity, initialIndex: Int, initialTitle: String) {
    // Both values are remembered once, so later changes to initialIndex or initialTitle are
    // ignored while this stays in composition.
    var selected by remember { mutableIntStateOf(initialIndex) }
    var title by remember { mutableStateOf(initialTitle) }
    NavigationRail(header = { Text(title, style = MaterialTheme.typography.labelLarge) }) {
        // Each Triple splits into menu id, label resource and icon; the list index is compared
        // with selected to highlight an item.
        destinations.forEachIndexed { index, (menuId, label, icon) ->
            val text = uiStr(label)
            NavigationRailItem(
                selected = index == selected,
                onClick = {
                    selected = index
                    title = text
                    activity.navigateToMainDestination(menuId)
                },
                icon = { Icon(icon, null) },
                label = { Text(text) },
            )
        }
    }
}
