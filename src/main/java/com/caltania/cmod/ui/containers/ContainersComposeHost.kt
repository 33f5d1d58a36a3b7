package com.caltania.cmod.ui.containers

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.caltania.cmod.MainActivity
import com.caltania.cmod.ui.applyAppFullscreen
import com.caltania.cmod.ui.theme.WinZTheme

/**
 * Host that embeds the Compose containers screen inside an Activity.
 * Call [createView] to get the ComposeView, pass containers via [submitList],
 * and wire [callbacks] for user actions.
 */
class ContainersComposeHost(
    private val context: Context,
    private val callbacks: ContainersCallbacks,
) {
    private val containers = mutableStateOf<List<ContainerUiModel>>(emptyList())

    fun createView(): ComposeView {
        // This passes null when the context is not a MainActivity.
        applyAppFullscreen(context as? MainActivity)
        return ComposeView(context).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, not when
            // the view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                WinZTheme {
                    // Reading the state here recomposes the screen on each submitList.
                    ContainersScreen(
                        containers = containers.value,
                        callbacks = callbacks,
                    )
                }
            }
        }
    }

    fun submitList(value: List<ContainerUiModel>) {
        // The list is copied, so later edits to a mutable list passed in cannot change the screen
        // without another submit.
        containers.value = value.toList()
    }
}
