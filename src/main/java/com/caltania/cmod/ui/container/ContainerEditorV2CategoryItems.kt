package com.caltania.cmod.ui.container

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

// One navigation entry per category; clicking an entry selects it.
internal fun LazyListScope.ContainerEditorV2CategoryItems(
	categories: List<String>,
	category: MutableState<String>,
) {
	// Selection compares by string, so duplicate names in categories would both show as selected.
	items(categories) { item ->
		val selected = category.value == item
		ContainerNavItemV2(item, selected, { category.value = item })
	}
}
