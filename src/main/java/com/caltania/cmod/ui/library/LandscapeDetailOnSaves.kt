/*
 * Wraps GameDetailCallbacks.onSaves as a plain () -> Unit function object.
 */
package com.caltania.cmod.ui.library

internal class LandscapeDetailOnSaves(
    private val callbacks: GameDetailCallbacks,
) : () -> Unit {
    override fun invoke() {
        callbacks.onSaves()
    }
}
