/*
 * Shows a saves panel for one shortcut as a full-screen overlay that sits on top of the activity's
 * content. show builds a ComposeView and adds it to the content root, with a tag that stops a
 * second copy from opening. A single MutableTransitionState drives both the scrim and the card
 * animations. Every dismissal path goes through dismiss, which does nothing while an export is
 * running. When the exit animation ends, the view removes itself from the root and disposes its
 * composition.
 */
package com.caltania.cmod.ui.library

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.ui.bindOverlayOwners
import com.caltania.cmod.ui.theme.ThemedDialogSurface
import com.caltania.cmod.ui.theme.WinZMotion
import com.caltania.cmod.ui.theme.WinZOverlayTheme
import com.caltania.cmod.ui.theme.dialogScrimColor
import kotlin.jvm.JvmStatic

/**
 * Shows the GameSaves panel as a full-screen Compose overlay dialog: a [ComposeView]
 * added to the activity's content root draws a themed scrim plus the panel surface.
 */
object GameSavesComposeDialog {
    /**
     * show checks for this tag on the content root so that repeated calls while the dialog is open
     * add no second overlay.
     */
    private const val VIEW_TAG = "game_saves_dialog"

    @JvmStatic
    fun show(fragment: Fragment, shortcut: Shortcut) {
        // requireActivity throws if the fragment is not attached to an activity.
        val activity = fragment.requireActivity()
        val root = activity.findViewById<ViewGroup>(Window.ID_ANDROID_CONTENT)
        if (root.findViewWithTag<View>(VIEW_TAG) != null) return

        // This is lateinit because the content lambda refers to the view before it is assigned
        // below. The assignment comes before addView, so the composition, which starts once the
        // view is attached, always finds it set.
        lateinit var composeView: ComposeView
        val view = ComposeView(activity)
        view.bindOverlayOwners(activity)
        view.tag = VIEW_TAG
        // The composition is disposed with the host's lifecycle, so it cannot outlive the activity
        // even if the dialog is never dismissed.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        view.setContent {
            WinZOverlayTheme {
                // The state starts false so that setting the target to true runs the enter
                // transitions instead of appearing at once.
                val visibleState = remember { MutableTransitionState(false) }
                // The panel sets this flag through onExportInProgressChange. While it is true,
                // every dismissal path is ignored.
                var exportInProgress by remember { mutableStateOf(false) }
                // Start the enter animation once the dialog is composed.
                LaunchedEffect(Unit) {
                    visibleState.targetState = true
                }
                // Once an exit animation finishes (currentState flips back to
                // false), actually remove the ComposeView and tear down its
                // composition. A dismissal cancelled mid-animation never
                // removes the view.
                LaunchedEffect(visibleState.currentState) {
                    // currentState is also false on first composition. Requiring targetState to be
                    // false as well tells that not-yet-shown state, whose target the effect above
                    // sets to true, apart from a finished exit.
                    if (!visibleState.currentState && !visibleState.targetState) {
                        (composeView.parent as? ViewGroup)?.removeView(composeView)
                        composeView.disposeComposition()
                    }
                }

                // Back, a scrim tap and the panel's own onDismiss all route here, so a running
                // export blocks all three.
                fun dismiss() {
                    if (!exportInProgress) {
                        visibleState.targetState = false
                    }
                }

                // Back dismisses the dialog only while it is meant to be shown.
                BackHandler(enabled = visibleState.targetState) { dismiss() }

                // The outer visibility animates the scrim and the inner one animates the card.
                // Both follow the same visibleState, so one target change drives both.
                AnimatedVisibility(
                    visibleState = visibleState,
                    enter = WinZMotion.dialogScrimEnter(),
                    exit = WinZMotion.dialogScrimExit(),
                ) {
                    val scrimInteractionSource = remember { MutableInteractionSource() }
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .background(dialogScrimColor)
                                // Tap the scrim to dismiss: the surface below consumes
                                // taps on itself, so interacting with the panel is
                                // unaffected.
                                .clickable(interactionSource = scrimInteractionSource, indication = null) {
                                    dismiss()
                                }.padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        AnimatedVisibility(
                            visibleState = visibleState,
                            enter = WinZMotion.dialogCardEnter(),
                            exit = WinZMotion.dialogCardExit(),
                        ) {
                            val configuration = LocalConfiguration.current
                            val surfaceInteractionSource = remember { MutableInteractionSource() }
                            // For example, a screenHeightDp of 800 allows at most 752.dp. A height
                            // of 150 gives 102, which is raised to the 120.dp floor.
                            ThemedDialogSurface(
                                modifier =
                                    Modifier
                                        // Clamp to the available screen height after the scrim's
                                        // 24.dp padding on each side.
                                        .heightIn(max = (configuration.screenHeightDp - 48).coerceAtLeast(120).dp)
                                        // A no-op click (no indication) purely to consume
                                        // taps on the surface itself, so the scrim below
                                        // doesn't also dismiss when interacting with the
                                        // panel.
                                        .clickable(interactionSource = surfaceInteractionSource, indication = null) {},
                            ) {
                                GameSavesPanel(
                                    shortcut = shortcut,
                                    onClose = ::dismiss,
                                    onExportInProgressChange = { exportInProgress = it },
                                )
                            }
                        }
                    }
                }
            }
        }
        // This must come before addView so the removal effect can reach the view once composition
        // starts.
        composeView = view
        // MATCH_PARENT on both axes lets the scrim cover the whole content area and catch taps
        // outside the panel.
        root.addView(composeView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
}
