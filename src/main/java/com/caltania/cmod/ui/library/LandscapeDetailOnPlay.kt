package com.caltania.cmod.ui.library

/**
 * Adapts GameDetailCallbacks.onPlay into a no-argument () -> Unit action.
 */
internal class LandscapeDetailOnPlay(
    private val receiver: GameDetailCallbacks,
) : () -> Unit {
    override fun invoke() {
        receiver.onPlay()
    }
}
