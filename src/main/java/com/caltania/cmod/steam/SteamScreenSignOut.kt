/*
 * Adapts SteamActivity.signOut into a no-argument () -> Unit callback.
 */
package com.caltania.cmod.steam

internal class SteamScreenSignOut(
    private val activity: SteamActivity,
) : () -> Unit {
    override fun invoke() {
        activity.signOut()
    }
}
