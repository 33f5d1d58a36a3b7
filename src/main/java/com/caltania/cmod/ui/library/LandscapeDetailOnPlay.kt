/*
 * Wraps GameDetailCallbacks.onPlay as a plain () -> Unit function object.
 */
package com.caltania.cmod.ui.library

internal class LandscapeDetailOnPlay(
    private val callbacks: GameDetailCallbacks,
) : () -> Unit {
    override fun invoke() {
        callbacks.onPlay()
    }
}
