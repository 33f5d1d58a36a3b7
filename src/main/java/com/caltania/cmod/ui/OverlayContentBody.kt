package com.caltania.cmod.ui

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import com.caltania.cmod.ui.theme.ThemedDialogSurface
import com.caltania.cmod.ui.theme.WinZMotion
import com.caltania.cmod.ui.theme.dialogScrimColor
import kotlin.jvm.internal.Ref

// Animated scrim with a card surface on top; the host view is detached once both have fully hidden.

@Composable
internal fun OverlayContentBody(
    composeView: Ref.ObjectRef<ComposeView?>,
    content: @Composable ColumnScope.(onDismiss: () -> Unit) -> Unit,
) {
    val visibleState = remember { MutableTransitionState(false) }
    val requestDismiss: () -> Unit = { visibleState.targetState = false }

    // Starting hidden and flipping to visible after the first frame makes the enter animation
    // play.
    LaunchedEffect(Unit) { visibleState.targetState = true }
    // Both false means the exit animation has finished, so the host view can be detached. At first
    // composition both are also false, so this relies on the effect above setting targetState to
    // true before this check runs.
    LaunchedEffect(visibleState.currentState) {
        if (!visibleState.currentState && !visibleState.targetState) {
            // The holder must be filled before dismissal finishes, or this throws.
            val view = composeView.element
                ?: throw UninitializedPropertyAccessException("lateinit property composeView has not been initialized")
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }
    // Back is handled only until dismissal starts, so presses during the exit animation pass
    // through.
    BackHandler(enabled = visibleState.targetState, onBack = requestDismiss)

    AnimatedVisibility(
        visibleState = visibleState,
        enter = WinZMotion.dialogScrimEnter(),
        exit = WinZMotion.dialogScrimExit(),
    ) {
        val scrimInteraction = remember { MutableInteractionSource() }
        Box(
            modifier =
                Modifier.fillMaxSize()
                    .background(dialogScrimColor)
                    .clickable(interactionSource = scrimInteraction, indication = null, onClick = requestDismiss)
                    .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card shares the scrim's state but uses its own transitions, so both animate
            // together.
            AnimatedVisibility(
                visibleState = visibleState,
                enter = WinZMotion.dialogCardEnter(),
                exit = WinZMotion.dialogCardExit(),
            ) {
                val cardInteraction = remember { MutableInteractionSource() }
                ThemedDialogSurface(
                    // Swallows taps so they don't reach the scrim and dismiss the overlay.
                    modifier =
                        Modifier.clickable(
                            interactionSource = cardInteraction,
                            indication = null,
                            onClick = {},
                        ),
                ) {
                    // Content closes through requestDismiss so the exit animation runs before
                    // detaching.
                    content(requestDismiss)
                }
            }
        }
    }
}
