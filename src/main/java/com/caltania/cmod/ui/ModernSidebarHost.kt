/*
 * Replaces the in-game sidebar root's children with a full-size ComposeView that renders Sidebar,
 * and returns the controller that drives it, or null when the activity has no such root.
 */
package com.caltania.cmod.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.caltania.cmod.R
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.ui.theme.WinZOverlayTheme

object ModernSidebarHost {
    @JvmStatic
    fun attach(activity: XServerDisplayActivity): ModernSidebarController? {
        val root = activity.findViewById<ViewGroup>(R.id.IngameSidebarRoot) ?: return null
        val controller = ModernSidebarController(activity, root)
        // The old children are hidden rather than removed, so the controller can still find their
        // buttons by id and click them.
        for (index in 0 until root.childCount) root.getChildAt(index).visibility = View.GONE
        val compose = ComposeView(activity).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                WinZOverlayTheme {
                    Sidebar(controller)
                }
            }
        }
        root.addView(compose, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return controller
    }
}
