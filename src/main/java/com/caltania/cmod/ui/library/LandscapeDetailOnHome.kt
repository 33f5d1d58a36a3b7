package com.caltania.cmod.ui.library

/**
 * Adapts GameDetailCallbacks.onHome into a no-argument () -> Unit action.
 */
internal class LandscapeDetailOnHome(
    private val receiver: GameDetailCallbacks,
) : () -> Unit {
    override fun invoke() {
        receiver.onHome()
    }
}
