/*
 * Shows the snapshot's byte count for one category, formatted by bytes(), as a bold headline in
 * the theme's primary color.
 */
package com.caltania.cmod.storage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The snapshot and category are fixed at construction, so showing another category's total needs a
 * new instance.
 */
class StorageSizeHeader(
    private val snapshot: StorageSnapshot,
    private val category: StorageCategory,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            text = bytes(snapshot.bytes(category)),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}
