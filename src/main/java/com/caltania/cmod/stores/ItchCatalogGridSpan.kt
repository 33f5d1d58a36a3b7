/*
 * Adapts a per-game span function to an index-based span lookup by reading the game at that index
 * from the captured list.
 */
package com.caltania.cmod.stores

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItchCatalogGridSpan(
    private val span: (LazyGridItemSpanScope, StoreGame) -> GridItemSpan,
    private val items: List<StoreGame>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
