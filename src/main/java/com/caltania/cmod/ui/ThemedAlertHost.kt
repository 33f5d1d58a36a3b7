/*
 * Builds a Compose alert and lays it over the activity's whole content area as a full-size
 * ComposeView, which it returns to the caller. The caller's buttons lambda receives a dismiss
 * action and is placed in a right-aligned row under a title and a scrolling message. The view is
 * bound to the activity's owners and gets its attach listener before its content is set and before
 * it is added.
 */
package com.caltania.cmod.ui

import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp

import com.caltania.cmod.ui.theme.ThemedDialogScrollBody
import com.caltania.cmod.ui.theme.ThemedDialogTitle
import kotlin.jvm.internal.Ref

/** Themed alerts shown as overlays on the activity's content, and how many are attached now. */
object ThemedAlertHost {
    @JvmStatic
    var activeOverlays = 0

    /** Shows title, message and the buttons, which get the action that closes the alert. */
    fun show(activity: ComponentActivity, title: String, message: String, buttons: @Composable (dismiss: () -> Unit) -> Unit): ComposeView {
        val holder = Ref.ObjectRef<ComposeView?>()
        val view = ComposeView(activity)
        view.bindOverlayOwners(activity)
        view.addOnAttachStateChangeListener(OverlayAttachListener())
        val content = OverlayContent(holder) { dismiss -> DialogBody(title, message) { buttons(dismiss) } }
        view.setContent { content() }
        // Set before addView, because a ComposeView that is not attached defers composition until
        // it attaches, so the holder already holds the view when the content first composes.
        holder.element = view
        // Added as the last child at full size, so it draws above the activity's existing content.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return view
    }
}

@Composable
private fun ColumnScope.DialogBody(
    title: String,
    message: String,
    buttons: @Composable () -> Unit,
) {
    ThemedDialogTitle(title)
    ThemedDialogScrollBody {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Spacer(Modifier.height(18.dp))
    // Modifier.align(Alignment.End) comes from the ColumnScope receiver and pushes the button row
    // to the end edge, with 10dp between buttons.
    Row(
        modifier = Modifier.then(Modifier.align(Alignment.End)),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        buttons()
    }
}
