/*
 * Shows a padded text line for an empty tab list, picking the message from the tab's current
 * integer value.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
internal fun LazyGridItemScope.EmptyTabMessage(tab: MutableIntState) {
    Text(
        when (tab.intValue) {
            2 -> uiStr(R.string.steam_ui_no_installed)
            4 -> uiStr(R.string.steam_ui_no_demos)
            else -> uiStr(R.string.steam_ui_no_games)
        },
        Modifier.padding(20.dp),
    )
}
