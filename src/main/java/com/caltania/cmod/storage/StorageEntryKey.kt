/*
 * Turns a key lambda for an entry into a lookup by list index.
 */
package com.caltania.cmod.storage

class StorageEntryKey(private val key: (StorageEntry) -> Any, private val items: List<StorageEntry>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(this.items.get(index = index))
}
