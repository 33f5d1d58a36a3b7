@file:JvmName("MainActivityChrome")

package com.caltania.cmod.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.caltania.cmod.MainActivity

/** The MainActivity behind a context, unwrapping context wrappers; null when there is none. */
fun Context.findMainActivity(): MainActivity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is MainActivity) return current
        current = current.baseContext
    }
    return null
}

/** Hides the system bars of the activity; they come back for a moment on a swipe. Null is ignored. */
@JvmName("applyAppFullscreenTo")
fun Activity?.applyAppFullscreen() {
    val window = this?.window ?: return
    WindowInsetsControllerCompat(window, window.decorView).apply {
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
    }
}

fun applyAppFullscreen(activity: Activity?) = activity.applyAppFullscreen()
