/*
 * Wraps GameDetailCallbacks.onHome as a plain () -> Unit function object.
 */
package com.caltania.cmod.ui.library

internal class LandscapeDetailOnHome(
    private val callbacks: GameDetailCallbacks,
) : () -> Unit {
    override fun invoke() {
        callbacks.onHome()
    }
}
