package com.caltania.cmod.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.theme.WinZMotion
import com.caltania.cmod.ui.theme.WinZOverlayTheme
import com.caltania.cmod.ui.theme.ThemedDialogSurface
import com.caltania.cmod.ui.theme.ThemedDialogTitle
import com.caltania.cmod.ui.theme.controlAccentColor
import com.caltania.cmod.ui.theme.dialogScrimColor
import com.caltania.cmod.ui.theme.hairlineColor
import com.caltania.cmod.ui.theme.tabularNumbers

/**
 * Progress overlay with a title, percentage, progress bar, status text and a cancel button.
 * It is an attached [ComposeView] on the host activity's content view, themed via [WinZOverlayTheme].
 */
object ThemedDownloadProgressHost {
    /**
     * Builds the overlay, attaches it to the activity and returns the view, which is the handle
     * that update, setProgress, setMessage, isShowing and dismiss take. The progress state lives
     * in the view's tag, so no other reference has to be kept.
     */
    @JvmStatic
    fun show(
        activity: Activity,
        title: String,
        onCancel: Runnable?,
    ): View {
        // The `!!` throws a NullPointerException if the activity has no view with the content id,
        // for example before setContentView has run.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The overlay starts at 0% with the "calculating" text until the first update call
        // replaces it.
        val progressState = mutableStateOf(ProgressState(percent = 0, statusText = activity.getString(R.string.ui_calculating)))
        val overlay = ComposeView(activity)
        // The tag is the only link between the returned view and its state. The state function
        // reads it back, so anything that overwrites this tag turns every later update into a
        // no-op.
        overlay.tag = progressState
        // The composition is disposed when the view is detached from the window, i.e. when it is
        // removed or the activity's window goes away.
        overlay.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        overlay.setContent {
            WinZOverlayTheme {
                // Consume back presses while the overlay is shown.
                BackHandler {}
                // Themed scrim behind the dialog surface.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(dialogScrimColor)
                            // Swallow touches on the scrim so they don't reach the activity content
                            // behind the host; keeps this modal progress overlay actually modal.
                            .pointerInput(Unit) {},
                    contentAlignment = Alignment.Center,
                ) {
                    ThemedDialogSurface {
                        // Reading value here subscribes the composition to the state. Each new
                        // ProgressState written by update recomposes this surface.
                        val state = progressState.value
                        ThemedDialogTitle(title)
                        // The percentage text jumps straight to the new number, but the bar eases
                        // toward it. For example, percent 45 gives a target of 0.45, reached from
                        // whatever fraction was shown before.
                        val animatedProgress by animateFloatAsState(
                            targetValue = state.percent / 100f,
                            animationSpec = WinZMotion.standard(150),
                            label = "downloadProgress",
                        )
                        Text(
                            "${state.percent}%",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium.tabularNumbers(),
                        )
                        Spacer(Modifier.height(8.dp))
                        // The progress is passed as a lambda so that the indicator reads the
                        // animated value itself.
                        LinearProgressIndicator(
                            progress = { animatedProgress },
                            modifier = Modifier.fillMaxWidth().height(6.dp),
                            color = controlAccentColor(),
                            trackColor = MaterialTheme.colorScheme.surfaceVariant,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            state.statusText,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(18.dp))
                        // The Row is aligned to the end, which puts the single cancel button at
                        // the trailing edge of the dialog.
                        Row(
                            modifier = Modifier.align(Alignment.End),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The overlay is removed before onCancel runs. Detaching disposes the
                            // composition, and isShowing already returns false inside the
                            // callback. With a null onCancel, the button only dismisses.
                            OutlinedButton(
                                onClick = {
                                    (overlay.parent as? ViewGroup)?.removeView(overlay)
                                    onCancel?.run()
                                },
                                colors =
                                    ButtonDefaults.outlinedButtonColors(
                                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                        contentColor = MaterialTheme.colorScheme.onSurface,
                                    ),
                                border = BorderStroke(1.dp, hairlineColor()),
                                content = { Text(stringResource(R.string.common_ui_cancel)) },
                            )
                        }
                    }
                }
            }
        }
        // Added as the last child of the content root at full size, so it is drawn above the
        // existing content and covers all of it.
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return overlay
    }

    /** Updates the percentage and status text. No-op if `view` is null or not an overlay from [show]. */
    @JvmStatic
    fun update(
        view: View?,
        percent: Int,
        statusText: String,
    ) {
        // A null view, or a view whose tag holds no MutableState, ends the call without any
        // effect.
        val state = state(view) ?: return
        // Both fields are replaced in one write, so percent and text change together. Because
        // ProgressState is a data class, writing a value equal to the current one does not
        // recompose under the default equality policy of mutableStateOf.
        state.value = ProgressState(percent = percent, statusText = statusText)
    }

    /** Sets the percentage and keeps the status text. */
    @JvmStatic
    fun setProgress(view: View?, percent: Int) {
        // Keeps the current text by reading it and routing it through update. For example,
        // setProgress(view, 40) while the text is "Downloading" stores ProgressState(40,
        // "Downloading").
        state(view)?.let { update(view, percent, it.value.statusText) }
    }

    /** Sets the status text and keeps the percentage. */
    @JvmStatic
    fun setMessage(view: View?, statusText: String) {
        // Works like setProgress with the roles swapped: the current percent is read and passed
        // through unchanged.
        state(view)?.let { update(view, it.value.percent, statusText) }
    }

    /** True while the overlay is attached; cancel and dismiss() detach it. */
    @JvmStatic
    fun isShowing(view: View?): Boolean = view?.parent != null

    /**
     * Returns null for a null view or for any tag that is not a MutableState. The generic type
     * argument itself is not checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private fun state(view: View?) = view?.tag as? MutableState<ProgressState>

    /**
     * Detaches the overlay without running onCancel. A second call finds no parent and does
     * nothing.
     */
    @JvmStatic
    fun dismiss(view: View?) {
        if (view == null) return
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Immutable snapshot of what the dialog shows; updates create a new instance instead of
     * mutating fields.
     */
    private data class ProgressState(
        val percent: Int,
        val statusText: String,
    )
}
