package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class SettingsFileManagerNavigationItem(
    private val activity: MainActivity?,
) : (LazyItemScope, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        val dirty = changed
        // Skips only when changed masked with 0x11 reads 0x10 and the composer allows skipping.
        // For example, 0x10 skips and 0x00 runs the body.
        if (dirty and 0x11 == 16 && (composer.skipping)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1917721077,
                    dirty,
                    -1,
                    "com.caltania.cmod.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsComposeHost.kt:203)"
                )
            }
            val title = uiStr(R.string.ui_file_manager)
            // The click handler is remembered and only rebuilt when the activity instance changes.
            composer.startReplaceGroup(-1270997160)
            // An identity check, so a new MainActivity object rebuilds the handler. The handler
            // must not keep calling the previous activity.
            val activityChanged = composer.changedInstance(activity)
            var onClick = composer.rememberedValue()
            if (activityChanged || onClick === Composer.Empty) {
                // With no activity the click is a no-op; the row is still shown.
                onClick = {
                    if (activity != null) {
                        // Navigates by menu destination id, so this row opens the same destination
                        // as the file manager menu entry.
                        activity.navigateToMainDestination(R.id.main_menu_file_manager)
                    }
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            NavigationRow(
                Icons.Outlined.FolderOpen,
                title,
                null,
                onClick as () -> Unit,
                composer,
                0x180,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
