package com.caltania.cmod.ui.library

/**
 * Adapts GameDetailCallbacks.onConfigure into a no-argument () -> Unit action.
 */
internal class LandscapeDetailOnConfigure(
    private val receiver: GameDetailCallbacks,
) : () -> Unit {
    override fun invoke() {
        receiver.onConfigure()
    }
}
