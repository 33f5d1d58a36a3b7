/*
 * Asks the store sessions to fetch art for a game's URI, using the application context.
 */
package com.caltania.cmod.stores

fun requestStoreArt(activity: StoreActivity, game: StoreGame) {
    StoreSessions.requestArt(activity.applicationContext, game.uri)
}
