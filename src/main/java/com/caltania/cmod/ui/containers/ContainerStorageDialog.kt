/*
 * Shows a full-screen Compose overlay on top of an activity's content view that reports a
 * container's disk usage, and removes it again. show adds a tagged ComposeView to the
 * android.R.id.content root. That view measures usage on the IO dispatcher and shows a spinner
 * until the result arrives. dismiss looks up the same tag, removes the view and disposes its
 * composition. The tag is the only shared state, so only one overlay exists per content root. The
 * back key, a tap on the scrim and the Close button all lead to dismiss.
 */
package com.caltania.cmod.ui.containers

import android.text.format.Formatter
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import com.caltania.cmod.R
import com.caltania.cmod.container.Container
import com.caltania.cmod.ui.theme.ThemedDialogScrollBody
import com.caltania.cmod.ui.theme.ThemedDialogSurface
import com.caltania.cmod.ui.theme.ThemedDialogTitle
import com.caltania.cmod.ui.theme.WinZOverlayTheme
import com.caltania.cmod.ui.theme.dialogScrimColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

object ContainerStorageDialog {
    /**
     * Both show's duplicate check and dismiss find the overlay by this tag, so they must agree on
     * it.
     */
    const val VIEW_TAG = "container_storage_overlay"

    @JvmStatic
    fun show(
        activity: AppCompatActivity,
        container: Container,
    ) {
        // Passes on only the name and root directory; the internal overload takes these directly,
        // so callers without a Container can open the same dialog.
        show(
            activity = activity,
            containerName = container.name,
            containerRoot = container.rootDir,
        )
    }

    internal fun show(
        activity: AppCompatActivity,
        containerName: String,
        containerRoot: File,
    ) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        // If an overlay is already attached, repeated calls return here instead of stacking a
        // second dialog.
        if (root.findViewWithTag<ComposeView>(VIEW_TAG) != null) return

        val overlay = ComposeView(activity).apply {
            tag = VIEW_TAG
            // The composition is released when the view leaves the window, which cancels any
            // measurement effect still running.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                WinZOverlayTheme {
                    // Null means the measurement has not finished yet; it chooses between the
                    // spinner and the usage rows.
                    var usage by remember { mutableStateOf<StorageUsage?>(null) }
                    val interactionSource = remember { MutableInteractionSource() }
                    val configuration = LocalConfiguration.current
                    // Takes the back press while the overlay is composed, so back closes the
                    // dialog rather than the activity.
                    BackHandler(enabled = true) { dismiss(activity) }
                    // Keyed on containerRoot, so it runs once for this overlay; the blocking
                    // measurement runs on Dispatchers.IO, off the main thread, and only the
                    // finished result is written to state.
                    LaunchedEffect(containerRoot) {
                        usage = withContext(Dispatchers.IO) {
                            ContainerStorageUsage.measure(containerRoot)
                        }
                    }
                    // The clickable sits before padding, so taps anywhere outside the surface,
                    // including the 24dp margin, dismiss the dialog; a null indication means no
                    // ripple shows on the scrim.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(dialogScrimColor)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                            ) { dismiss(activity) }
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        val surfaceInteractionSource = remember { MutableInteractionSource() }
                        // The height cap leaves room for the 24dp padding on each side: an 800dp
                        // screen gives a maximum of 752dp, and a 150dp screen gives 102, which is
                        // raised to 120.
                        ThemedDialogSurface(
                            modifier = Modifier
                                .heightIn(max = (configuration.screenHeightDp - 48).coerceAtLeast(120).dp)
                                // Consumes taps so they don't reach the scrim and close the dialog
                                .clickable(
                                    interactionSource = surfaceInteractionSource,
                                    indication = null,
                                    onClick = {},
                                ),
                        ) {
                            ThemedDialogTitle(text = containerName)
                            ThemedDialogScrollBody(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Copies the delegated state into a local val so the smart cast to
                                // non-null holds in the else branch.
                                val safeUsage = usage
                                if (safeUsage == null) {
                                    CircularProgressIndicator(modifier = Modifier.size(28.dp))
                                } else {
                                    // Each pair becomes one left/right row; the values are byte
                                    // counts, which formatFileSize turns into a size string for
                                    // the activity's locale.
                                    listOf(
                                        "Drive C:" to safeUsage.driveC,
                                        "Cache" to safeUsage.cache,
                                        "Total" to safeUsage.total,
                                    ).forEach { (label, value) ->
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            Text(text = label)
                                            Text(text = Formatter.formatFileSize(activity, value))
                                        }
                                    }
                                }
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                            // Modifier.align(Alignment.End) pushes the button to the right edge of
                            // the surface's column.
                            OutlinedButton(
                                onClick = { dismiss(activity) },
                                modifier = Modifier.align(Alignment.End),
                            ) { Text(activity.getString(R.string.ui_close)) }
                        }
                    }
                }
            }
        }
        // MATCH_PARENT lets the scrim cover the whole content area above the existing children.
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    @JvmStatic
    fun dismiss(activity: AppCompatActivity) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        // Does nothing when no overlay is shown, so calling it twice is harmless.
        val view = root.findViewWithTag<ComposeView>(VIEW_TAG) ?: return
        root.removeView(view)
        // Detaching would dispose the composition anyway under the strategy set in show; this call
        // makes the release not depend on that strategy.
        view.disposeComposition()
    }
}
