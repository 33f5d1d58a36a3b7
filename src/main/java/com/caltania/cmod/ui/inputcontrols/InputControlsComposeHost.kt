/*
 * Builds a ComposeView that shows InputControlsScreen in the app theme. The model is held in a
 * Compose state object stored in the view's tag. Passing a new model to update replaces that
 * state, which recomposes the screen without rebuilding the view.
 */
package com.caltania.cmod.ui.inputcontrols

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.caltania.cmod.ui.theme.WinZTheme

object InputControlsComposeHost {
    @JvmStatic
    fun create(context: Context, model: InputControlsModel, callbacks: InputControlsCallbacks): ComposeView {
        val modelState = mutableStateOf(model)
        return ComposeView(context).apply {
            tag = modelState
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                val current by modelState
                WinZTheme { InputControlsScreen(current, callbacks) }
            }
        }
    }

    @JvmStatic
    fun update(view: View?, model: InputControlsModel) {
        // Does nothing when the view is null or its tag is not a MutableState.
        @Suppress("UNCHECKED_CAST")
        (view?.tag as? MutableState<InputControlsModel>)?.value = model
    }
}
