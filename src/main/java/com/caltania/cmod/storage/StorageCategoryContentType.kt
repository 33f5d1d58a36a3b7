/*
 * Turns a content-type lambda for a category into a lookup by list index.
 */
package com.caltania.cmod.storage

class StorageCategoryContentType(private val contentType: (StorageCategory) -> Any?, private val items: List<StorageCategory>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(this.items.get(index = index))
}
