package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.core.UpstreamUpdates
import com.caltania.cmod.ui.uiStr

internal class SettingsUpdatesNavigationItem(
    private val activity: MainActivity?,
) : (LazyItemScope, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        val dirty = changed
        // Skips only when changed masked with 0x11 equals 0x10 and the composer allows skipping.
        // Any other bit pattern runs the body again.
        if (dirty and 0x11 == 16 && (composer.skipping)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -36596137,
                    dirty,
                    -1,
                    "com.caltania.cmod.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsComposeHost.kt:327)"
                )
            }
            val title = uiStr(R.string.ui_app_updates)
            val value = uiStr(R.string.ui_check_for_upstream_updates)
            // The click handler is remembered and only rebuilt when the activity instance changes.
            composer.startReplaceGroup(-1270762919)
            val activityChanged = composer.changedInstance(activity)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, so the first composition
            // always stores a handler.
            if (activityChanged || onClick === Composer.Empty) {
                // With a null activity the row still renders, but a click does nothing.
                onClick = {
                    if (activity != null) {
                        UpstreamUpdates.show(activity)
                    }
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // Passes 0 as the last argument, where the rows with a null subtitle pass 0x180. This
            // row passes a non-null subtitle.
            NavigationRow(
                Icons.Outlined.Refresh,
                title,
                value,
                onClick as () -> Unit,
                composer,
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
