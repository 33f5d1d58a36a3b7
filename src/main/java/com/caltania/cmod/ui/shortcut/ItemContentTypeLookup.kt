/*
 * Applies the content-type function to the item at a given index.
 */
package com.caltania.cmod.ui.shortcut

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}
