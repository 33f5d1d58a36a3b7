package com.caltania.cmod.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import com.caltania.cmod.MainActivity

/**
 * For a landscape screen: hides the toolbar, the bottom navigation and the system bars again on
 * every composition, and brings the app's bars back when the screen leaves. Null is ignored.
 */
@Composable
fun KeepLandscapeChromeHidden(activity: MainActivity?) {
    SideEffect {
        activity?.setBottomNavigationVisible(false)
        activity?.setMainToolbarVisible(false)
        activity.applyAppFullscreen()
    }
    DisposableEffect(activity) {
        onDispose {
            activity?.setBottomNavigationVisible(true)
            activity?.setMainToolbarVisible(true)
        }
    }
}
