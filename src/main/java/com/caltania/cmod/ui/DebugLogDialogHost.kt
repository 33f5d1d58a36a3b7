/*
 * Shows the debug log as a full-screen Compose overlay added to the activity's content view rather
 * than as a separate dialog window. show builds a ComposeView that draws a scrim around a centred
 * surface holding DebugLogContent. Tapping the scrim, pressing back and the content's own close
 * action all call the same dismiss lambda, which removes the view and then runs onDismissed.
 * Removing the returned view directly does not run onDismissed.
 */
package com.caltania.cmod.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import com.caltania.cmod.ui.theme.WinZOverlayTheme
import com.caltania.cmod.ui.theme.WinZShapes
import com.caltania.cmod.ui.theme.dialogScrimColor
import com.caltania.cmod.ui.theme.hairlineColor

object DebugLogDialogHost {
  @JvmStatic
  fun show(activity: Activity, state: DebugLogState, onDismissed: Runnable): View {
    val root = activity.findViewById<ViewGroup>(android.R.id.content)
    val view = ComposeView(activity).apply {
      // Frees the composition when the view is detached, whether by dismissing the dialog or
      // when the activity's view tree is torn down.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
    }
    // After the first removal the parent is null, so a repeated call skips removal but still runs
    // onDismissed.
    val dismiss: () -> Unit = {
      (view.parent as? ViewGroup)?.removeView(view)
      onDismissed.run()
    }
    view.setContent {
      WinZOverlayTheme {
        // Intercepts back while the overlay is composed, so back closes the log instead of the
        // activity.
        BackHandler(onBack = dismiss)
        // The scrim dismisses on any tap outside the surface, with no ripple since indication is
        // null.
        Box(
          Modifier
            .fillMaxSize()
            .background(dialogScrimColor)
            .clickable(
              interactionSource = remember { MutableInteractionSource() },
              indication = null,
              onClick = dismiss,
            ),
          contentAlignment = Alignment.Center,
        ) {
          // Sized to 92% of the box width and 82% of its height.
          Surface(
            Modifier
              .fillMaxWidth(0.92f)
              .fillMaxHeight(0.82f)
              // Consumes clicks so they don't reach the scrim and dismiss the dialog.
              .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
              ),
            shape = WinZShapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, hairlineColor()),
          ) {
            DebugLogContent(state, dismiss)
          }
        }
      }
    }
    // Added last with MATCH_PARENT, so the overlay covers and sits above the existing content
    // children.
    root.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    return view
  }
}
