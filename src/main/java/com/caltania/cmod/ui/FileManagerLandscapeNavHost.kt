/*
 * Builds a ComposeView for a MainActivity that shows LandscapeMainNavigation in WinZTheme, opening
 * at index 0 with the file manager title.
 */
package com.caltania.cmod.ui

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.ui.theme.WinZTheme

object FileManagerLandscapeNavHost {
    @JvmStatic
    fun create(activity: MainActivity): ComposeView {
        return ComposeView(activity).apply {
            // The composition is thrown away when the view leaves the window, so attaching the
            // same view again starts a fresh composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                WinZTheme {
                    LandscapeMainNavigation(
                        activity = activity,
                        initialIndex = 0,
                        initialTitle = uiStr(R.string.ui_file_manager),
                    )
                }
            }
        }
    }
}
