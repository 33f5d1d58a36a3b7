package com.caltania.cmod.ui.inputcontrols

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.caltania.cmod.inputcontrols.ControlElement
import com.caltania.cmod.inputcontrols.ControlsProfile
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.widget.InputControlsView

object ControlsEditorComposeHost {
    @JvmStatic
    fun create(
        context: Context,
        profile: ControlsProfile,
        canvas: InputControlsView,
        callbacks: Callbacks,
    ): ComposeView {
        // The revision state lives in the view's tag so that refresh() can find it from the bare
        // View.
        val revision = mutableIntStateOf(0)
        return ComposeView(context).apply {
            tag = revision
            // Disposes the composition when the view tree's lifecycle is destroyed rather than on
            // window detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                WinZTheme {
                    // Reading intValue here is what makes each refresh() bump recompose Editor.
                    Editor(profile, canvas, callbacks, revision.intValue)
                }
            }
        }
    }

    @JvmStatic
    fun refresh(view: View?) {
        // Bumping the revision stored in the view's tag forces the editor to recompose.
        (view?.tag as? MutableIntState)?.let { it.intValue++ }
    }

    interface Callbacks {
        fun onBrowseIcon(element: ControlElement?, overrideId: Int)

        /** The selected element's own image is dropped; it shows its built-in icon again. */
        fun localImageRemoved()

        /** Deletes the image file, even while elements use it; they fall back to their built-in icon. */
        fun localImageForceDeleteRequested(path: String)
    }
}
