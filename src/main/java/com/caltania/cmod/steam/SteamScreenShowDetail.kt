/*
 * Adapts SteamActivity.showDetail into an (Int) -> Unit callback that passes the id through.
 */
package com.caltania.cmod.steam

internal class SteamScreenShowDetail(
    private val activity: SteamActivity,
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        activity.showDetail(id)
    }
}
