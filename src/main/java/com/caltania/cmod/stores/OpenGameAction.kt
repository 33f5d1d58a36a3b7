/*
 * Wraps opening a game from a store as a deferred click callback.
 */
package com.caltania.cmod.stores

fun openGameAction(activity: StoreActivity, store: LudashiStore, game: StoreGame): () -> Unit = {
    StoreActivity.openGame(activity, store, game)
}
