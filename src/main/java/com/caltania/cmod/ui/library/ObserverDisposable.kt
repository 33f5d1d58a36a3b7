/*
 * A Compose effect result that removes a lifecycle observer from its owner's lifecycle when
 * disposed, so the observer gets no events after the effect leaves.
 */
package com.caltania.cmod.ui.library

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
