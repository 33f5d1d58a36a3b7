/*
 * Wraps GameDetailCallbacks.onConfigure as a plain () -> Unit function object.
 */
package com.caltania.cmod.ui.library

internal class LandscapeDetailOnConfigure(
    private val callbacks: GameDetailCallbacks,
) : () -> Unit {
    override fun invoke() {
        callbacks.onConfigure()
    }
}
