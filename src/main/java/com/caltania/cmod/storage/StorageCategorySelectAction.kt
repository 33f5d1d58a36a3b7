/*
 * Click handler that writes its fixed category into the shared selected state.
 */
package com.caltania.cmod.storage

import androidx.compose.runtime.MutableState

class StorageCategorySelectAction(
    private val category: StorageCategory,
    private val selected: MutableState<StorageCategory>,
) : () -> Unit {
    override fun invoke() {
        selected.value = category
    }
}
