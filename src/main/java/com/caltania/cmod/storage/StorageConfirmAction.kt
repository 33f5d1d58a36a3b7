/*
 * Click handler that replaces the whole confirmation list with a one-element list holding its
 * entry.
 */
package com.caltania.cmod.storage

import androidx.compose.runtime.MutableState

class StorageConfirmAction(
    private val entry: StorageEntry,
    private val confirmation: MutableState<List<StorageEntry>>,
) : () -> Unit {
    override fun invoke() {
        confirmation.value = listOf(entry)
    }
}
