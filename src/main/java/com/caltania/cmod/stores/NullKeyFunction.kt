/*
 * A key function that returns null for every item, whatever the item is.
 */
package com.caltania.cmod.stores

object NullKeyFunction : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
