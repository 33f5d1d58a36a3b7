/*
 * Card click handler: invoking it passes the captured game, context and shared opening and error
 * states to the scope's open extension.
 */
package com.caltania.cmod.stores

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ItchCatalogGridCardClick(
    private val game: StoreGame,
    private val scope: CoroutineScope,
    private val opening: MutableState<Boolean>,
    private val openError: MutableState<String?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.open(opening, openError, context, game)
    }
}
