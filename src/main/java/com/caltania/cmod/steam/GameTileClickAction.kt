/*
 * Tile click handler with the same branching: an installed game goes to openGame by id, any other
 * goes to SteamSheets.game.
 */
package com.caltania.cmod.steam

import android.content.Context

internal class GameTileClickAction(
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
