/*
 * Turns a per-item span function into a grid span lookup by index. It runs the function as an
 * extension on the grid's span scope, so the function can read that scope.
 */
package com.caltania.cmod.stores

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SpanAt(
  private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    return scope.span(items[index])
  }
}
