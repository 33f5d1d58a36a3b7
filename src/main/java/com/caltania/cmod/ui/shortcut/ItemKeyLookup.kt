/*
 * Applies the key function to the item at a given index.
 */
package com.caltania.cmod.ui.shortcut

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
