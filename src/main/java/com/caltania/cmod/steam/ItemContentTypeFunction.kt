/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.caltania.cmod.steam

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
