package com.caltania.cmod.ui

import android.view.View

// Keeps ThemedAlertHost's count of attached overlay views up to date.
internal class OverlayAttachListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        ThemedAlertHost.activeOverlays++
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Unregisters on detach, so a later reattach is not counted.
        v.removeOnAttachStateChangeListener(this)
        // Keeps the count non-negative.
        if (ThemedAlertHost.activeOverlays > 0) ThemedAlertHost.activeOverlays--
    }
}
