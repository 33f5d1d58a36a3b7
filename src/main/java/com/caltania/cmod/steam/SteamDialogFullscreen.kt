/*
 * Puts the Compose dialog window that hosts SteamDialogFullscreen into immersive fullscreen. The
 * composable reaches that window through its view's parent, posts the flag changes so they run
 * after work already queued on the view, and cancels the post if it leaves composition first. The
 * bars are hidden both through decor view visibility bits and through
 * WindowInsetsControllerCompat.
 */
package com.caltania.cmod.steam

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Makes a dialog window fullscreen: draws behind the system bars and hides them,
 * letting them reappear only transiently on swipe.
 */
private fun applyDialogImmersive(window: Window) {
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    window.clearFlags(
        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
    )
    WindowCompat.setDecorFitsSystemWindows(window, false)
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    WindowInsetsControllerCompat(window, window.decorView).apply {
        hide(WindowInsetsCompat.Type.systemBars())
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

/** Applies immersive mode to the dialog window hosting this composable, once it is laid out. */
@Composable
fun SteamDialogFullscreen() {
    val view = LocalView.current
    DisposableEffect(view) {
        // Outside a dialog the parent is not a DialogWindowProvider, so window is null and the
        // runnable does nothing.
        val window = (view.parent as? DialogWindowProvider)?.window
        val runnable = Runnable { if (window != null) applyDialogImmersive(window) }
        view.post(runnable)
        // Keyed on view, so a new view cancels the old post and schedules a fresh one.
        onDispose { view.removeCallbacks(runnable) }
    }
}
