/*
 * Draws the storage entry at one lazy-list index inside an outlined card with rounded corners. The
 * card body comes from StorageEntryCardContent, and the category and the shared running, scanning
 * and confirmation states are passed to it unchanged.
 */
package com.caltania.cmod.storage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

class StorageEntryItem(
  private val items: List<StorageEntry>,
  private val category: StorageCategory,
  private val running: MutableState<Boolean>,
  private val scanning: MutableState<Boolean>,
  private val confirmation: MutableState<List<StorageEntry>?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val entry = items.get(index)
    OutlinedCard(
      shape = RoundedCornerShape(18.dp),
    ) {
      // The trailing (this) applies the built content to the card's own content scope.
      StorageEntryCardContent(category, entry, running, scanning, confirmation)(this)
    }
  }
}
