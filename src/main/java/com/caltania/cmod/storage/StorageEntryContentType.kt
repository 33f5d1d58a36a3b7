/*
 * Turns a content-type lambda for an entry into a lookup by list index.
 */
package com.caltania.cmod.storage

class StorageEntryContentType(private val contentType: (StorageEntry) -> Any?, private val items: List<StorageEntry>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(this.items.get(index = index))
}
