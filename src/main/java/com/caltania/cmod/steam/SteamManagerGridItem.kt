/*
 * Builds the header item of the games grid. It has a title picked by the active tab, a search
 * toggle, a sort menu and a grid/list toggle, and a search field below them when it is switched
 * on. All state lives in the MutableState holders the caller passes in, and nothing is remembered
 * here. Every click writes straight into those holders, and reads during composition make the
 * header redraw when they change. The menu's open flag and the sort criterion are separate
 * holders, and picking a menu item updates both in one click.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material.icons.outlined.ViewList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

/**
 * Declared on LazyGridItemScope, so it can only be called inside a lazy grid item's content. It
 * takes no game data, only the six holders it reads and writes.
 */
@Composable
internal fun LazyGridItemScope.SteamManagerGridItem(
    queryDelegate: MutableState<String>,
    searchDelegate: MutableState<Boolean>,
    gridDelegate: MutableState<Boolean>,
    tabDelegate: MutableIntState,
    sortingDelegate: MutableState<Boolean>,
    sortDelegate: MutableState<String>,
) {
    // These aliases keep the holders themselves, not their current values. Reads below therefore
    // track changes, and writes inside click lambdas go back to the caller's state.
    val query = queryDelegate
    val searchVisible = searchDelegate
    val gridMode = gridDelegate
    val activeTab = tabDelegate
    val sortMenuExpanded = sortingDelegate
    val sortCriteria = sortDelegate

    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title's weight of 1f gives it all the width the three buttons leave, which
            // pushes the buttons to the end of the row.
            Text(
                // Tab 2 lists installed games, tab 4 demos, every other tab the library
                text = when (activeTab.intValue) {
                    2 -> uiStr(R.string.steam_ui_installed)
                    4 -> uiStr(R.string.steam_ui_demos)
                    else -> uiStr(R.string.steam_ui_library)
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // This only flips visibility. The query is never cleared here, so hiding the field
            // keeps whatever text was typed.
            IconButton(onClick = { searchVisible.value = !searchVisible.value }) {
                Icon(
                    imageVector = Icons.Outlined.Search,
                    contentDescription = null
                )
            }
            // The Box anchors the DropdownMenu to the sort button, so the menu opens where the
            // button sits.
            Box {
                TextButton(onClick = { sortMenuExpanded.value = true }) {
                    Icon(
                        imageVector = Icons.Outlined.Sort,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    // The label names the current criterion. Any value other than SORT_NAME or
                    // SORT_RECENT, SORT_DEFAULT included, shows the default label.
                    Text(
                        when (sortCriteria.value) {
                            SORT_NAME -> uiStr(R.string.steam_ui_sort_az)
                            SORT_RECENT -> uiStr(R.string.steam_ui_sort_recent)
                            else -> uiStr(R.string.steam_ui_sort_default)
                        },
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // Dismissing the menu by tapping outside or pressing back only closes it and
                // leaves sortCriteria unchanged.
                DropdownMenu(expanded = sortMenuExpanded.value, onDismissRequest = { sortMenuExpanded.value = false }) {
                    // Each item writes its constant to sortCriteria and closes the menu. The check
                    // mark shows only on the item whose constant equals the current value, so an
                    // unknown value checks no item while the button still reads default.
                    DropdownMenuItem(
                        text = { Text(uiStr(R.string.steam_ui_sort_default)) },
                        trailingIcon = { if (sortCriteria.value == SORT_DEFAULT) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp)) },
                        onClick = { sortCriteria.value = SORT_DEFAULT; sortMenuExpanded.value = false }
                    )
                    DropdownMenuItem(
                        text = { Text(uiStr(R.string.steam_ui_sort_az)) },
                        trailingIcon = { if (sortCriteria.value == SORT_NAME) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp)) },
                        onClick = { sortCriteria.value = SORT_NAME; sortMenuExpanded.value = false }
                    )
                    DropdownMenuItem(
                        text = { Text(uiStr(R.string.steam_ui_sort_recent)) },
                        trailingIcon = { if (sortCriteria.value == SORT_RECENT) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp)) },
                        onClick = { sortCriteria.value = SORT_RECENT; sortMenuExpanded.value = false }
                    )
                }
            }
            // The icon shows the layout the button switches to: a list icon while the grid is
            // shown, a grid icon while the list is shown.
            IconButton(onClick = { gridMode.value = !gridMode.value }) {
                Icon(
                    imageVector = if (gridMode.value) Icons.Outlined.ViewList else Icons.Outlined.GridView,
                    contentDescription = null
                )
            }
        }
        // The field appears under the button row only while searchVisible is true. It writes every
        // edit straight into query.
        if (searchVisible.value) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                singleLine = true,
                label = { Text(uiStr(R.string.steam_ui_search_games)) },
                leadingIcon = { Icon(Icons.Outlined.Search, null) }
            )
        }
    }
}
