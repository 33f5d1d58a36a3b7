/*
 * Adapts a per-game key function to the index-based form grid items take.
 */
package com.caltania.cmod.stores

private class ItchCatalogGridKey(
    private val key: (StoreGame) -> Any,
    private val items: List<StoreGame>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
