package com.caltania.cmod.ui.library

/**
 * Adapts GameDetailCallbacks.onArguments into a no-argument () -> Unit action.
 */
internal class LandscapeDetailOnArguments(
    private val receiver: GameDetailCallbacks,
) : () -> Unit {
    override fun invoke() {
        receiver.onArguments()
    }
}
