/*
 * Turns a key lambda for a category into a lookup by list index.
 */
package com.caltania.cmod.storage

class StorageCategoryKey(private val key: (StorageCategory) -> Any, private val items: List<StorageCategory>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(this.items.get(index = index))
}
