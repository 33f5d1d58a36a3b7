/*
 * Wraps GameDetailCallbacks.onRemove as a plain () -> Unit function object.
 */
package com.caltania.cmod.ui.library

internal class LandscapeDetailOnRemove(
    private val callbacks: GameDetailCallbacks,
) : () -> Unit {
    override fun invoke() {
        callbacks.onRemove()
    }
}
