package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class SettingsAboutNavigationItem(
    private val activity: MainActivity?,
) : (LazyItemScope, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        val dirty = changed
        // Skips only when changed masked with 0x11 reads 0x10 and the composer allows skipping.
        // For example, 0x11 runs the body.
        if (dirty and 0x11 == 16 && (composer.skipping)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1516491224,
                    dirty,
                    -1,
                    "com.caltania.cmod.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsComposeHost.kt:332)"
                )
            }
            val title = uiStr(R.string.about)
            // The click handler is remembered and only rebuilt when the activity instance changes.
            composer.startReplaceGroup(-1270755697)
            // An identity check, so a new MainActivity object replaces the stored handler. The old
            // one would still reference the previous activity.
            val activityChanged = composer.changedInstance(activity)
            var onClick = composer.rememberedValue()
            if (activityChanged || onClick === Composer.Empty) {
                // A null activity leaves a visible row whose click is ignored.
                onClick = {
                    if (activity != null) {
                        activity.showAboutDialog()
                    }
                }
                composer.updateRememberedValue(onClick)
            }
            // Closes the group opened above. Start and end must stay balanced.
            composer.endReplaceGroup()
            NavigationRow(
                Icons.Outlined.Info,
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
