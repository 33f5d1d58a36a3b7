/*
 * Draws the storage category at one lazy-list index. The row shows the category's byte count from
 * the snapshot next to the snapshot total, and a tap writes that category into the shared selected
 * state.
 */
package com.caltania.cmod.storage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class StorageCategoryItem(private val items: List<StorageCategory>, private val data: StorageSnapshot, private val selected: MutableState<StorageCategory?>) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope, 
    index: Int, 
  ) {
    val category = items.get(index)
    val bytes = data.bytes(category)
    val total = data.total
    // Keyed on the category, so the click lambda is only rebuilt when the category changes.
    val onClick = remember(category) { { selected.value = category } }
    CategoryRow(
      category,
      bytes,
      total,
      onClick,
    )
  }
}
