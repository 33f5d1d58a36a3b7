/*
 * Turns a grid index into the content type of that index's game.
 */
package com.caltania.cmod.stores

class ItchCatalogItemContentType(
    private val contentType: (StoreGame) -> Any,
    private val items: List<StoreGame>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
