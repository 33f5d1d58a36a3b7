/*
 * Supplies the composable for each lazy grid cell. Each call looks up the game at the cell's index
 * and draws its card. The card's open action shares the caller's opening and openError states, so
 * every card reports through the same two values.
 */
package com.caltania.cmod.stores

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class ItchCatalogItemContent(
    private val items: List<StoreGame>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val opening: MutableState<String?>,
    private val openError: MutableState<String?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // The grid must pass an index inside items; an index at or past its size throws.
        val game = items[index]
        ItchCatalogCard(
            game = game,
            onOpen =
                remember(coroutineScope, context, game) {
                    ItchCatalogOpenAction(
                        game = game,
                        coroutineScope = coroutineScope,
                        context = context,
                        opening = opening,
                        openError = openError,
                    )
                },
        )
    }
}
