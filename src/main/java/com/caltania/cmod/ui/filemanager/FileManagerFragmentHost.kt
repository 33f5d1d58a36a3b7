/*
 * Builds a ComposeView that draws the file manager screen inside the given activity. The screen
 * data comes from the shared view state, and user actions go to callbacks created by the
 * controller. Orientation handling runs before the model check, so the activity's chrome updates
 * even before a model exists.
 */
package com.caltania.cmod.ui.filemanager

import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.caltania.cmod.MainActivity
import com.caltania.cmod.ui.KeepLandscapeChromeHidden
import com.caltania.cmod.ui.theme.WinZTheme

object FileManagerFragmentHost {
    @JvmStatic
    fun create(
            activity: MainActivity,
            controller: FileManagerController,
            state: FileManagerViewState,
    ): View {
        return ComposeView(activity).apply {
            // The composition is disposed when the lifecycle of the view tree's owner is
            // destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                WinZTheme {
                    val config = androidx.compose.ui.platform.LocalConfiguration.current
                    // The screen counts as landscape only when its width is greater than its
                    // height; a square screen counts as portrait.
                    val isLandscape = config.screenWidthDp > config.screenHeightDp
                    if (isLandscape) KeepLandscapeChromeHidden(activity)
                    // Runs again whenever the orientation flips. It hides the bottom navigation
                    // and the toolbar in landscape and shows them in portrait.
                    androidx.compose.runtime.DisposableEffect(isLandscape) {
                        activity.setBottomNavigationVisible(!isLandscape)
                        activity.setMainToolbarVisible(!isLandscape)
                        onDispose {}
                    }
                    val model = state.model ?: return@WinZTheme
                    // Keyed on controller, so the callbacks are made once per controller instead
                    // of on every recomposition.
                    val callbacks = androidx.compose.runtime.remember(controller) { controller.createCallbacks() }
                    FileManagerScreen(model = model, callbacks = callbacks)
                }
            }
        }
    }
}
