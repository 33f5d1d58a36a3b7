/*
 * Gives null as the key for every item.
 */
package com.caltania.cmod.storage

object StorageItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
