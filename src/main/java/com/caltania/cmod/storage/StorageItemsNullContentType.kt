/*
 * Gives null as the content type for every item.
 */
package com.caltania.cmod.storage

object StorageItemsNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
