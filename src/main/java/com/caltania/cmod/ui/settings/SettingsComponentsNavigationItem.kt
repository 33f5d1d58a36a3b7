package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class SettingsComponentsNavigationItem(
    private val callbacks: SettingsCallbacks,
) : (LazyItemScope, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        val dirty = changed
        if (dirty and 0x11 == 16 && (composer.skipping)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    364633716,
                    dirty,
                    -1,
                    "com.caltania.cmod.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsComposeHost.kt:199)"
                )
            }
            val title = uiStr(R.string.ui_components)
            // The callback reference is remembered and only rebuilt when the callbacks change.
            composer.startReplaceGroup(-1271002837)
            // Uses changed (equality) rather than changedInstance. A different callbacks object
            // that is equal keeps the old bound reference.
            val callbacksChanged = composer.changed(callbacks)
            var onClick = composer.rememberedValue()
            if (callbacksChanged || onClick === Composer.Empty) {
                // The bound reference holds this callbacks instance. It is rebuilt on change so
                // the row never calls a replaced object.
                onClick = callbacks::openComponents
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // The remembered slot is untyped, so this cast is unchecked. Only the reference stored
            // above can be in it.
            NavigationRow(
                Icons.Outlined.Apps,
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
