/*
 * Row click handler: invoking it passes the id to openGame if the game is installed, otherwise it
 * calls SteamSheets.game with the context and id.
 */
package com.caltania.cmod.steam

import android.content.Context

internal class GameRowClickAction(
    private val isInstalled: Boolean,
    private val openGame: (Int) -> Unit,
    private val id: Int,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        if (isInstalled) {
            openGame(id)
        } else {
            SteamSheets.game(context, id)
        }
    }
}
