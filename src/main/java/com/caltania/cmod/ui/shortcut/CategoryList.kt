/*
 * Draws a padded, scrolling column that shows a header and then one navigation entry per category,
 * with the selected category held in a string state the caller owns and shares.
 */
package com.caltania.cmod.ui.shortcut

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CategoryList(
    private val categories: List<ShortcutCategoryItemV2>,
    private val categoryState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item { ShortcutCategoriesHeader() }
            // Selection is matched by label: tapping an entry writes its label into categoryState,
            // and every entry whose label equals that value is highlighted, so categories with
            // duplicate labels highlight together.
            items(categories) { item ->
                ShortcutNavItemV2(
                    label = item.label,
                    icon = item.icon,
                    selected = categoryState.value == item.label,
                    onClick = { categoryState.value = item.label },
                )
            }
        }
    }
}
