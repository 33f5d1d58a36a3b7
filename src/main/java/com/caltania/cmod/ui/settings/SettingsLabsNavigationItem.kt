package com.caltania.cmod.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class SettingsLabsNavigationItem(
    private val context: Context,
) : (LazyItemScope, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        val dirty = changed
        // Skips only when the changed flags masked with 0x11 read exactly 0x10 and the composer
        // allows skipping. For example, 0x10 skips, while 0x11 or 0x00 runs the body again.
        if (dirty and 0x11 == 16 && (composer.skipping)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Must stay paired with traceEventEnd below, with both behind the same
                // isTraceInProgress check.
                traceEventStart(
                    1152196437,
                    dirty,
                    -1,
                    "com.caltania.cmod.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsComposeHost.kt:320)"
                )
            }
            val context = context
            // The click handler is remembered and only rebuilt when the context instance changes.
            composer.startReplaceGroup(-1270774752)
            // Compares by identity, so a different Context object rebuilds the handler even if it
            // is equal.
            val contextChanged = composer.changedInstance(context)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on the first composition.
            if (contextChanged || onClick === Composer.Empty) {
                onClick = {
                    context.startActivity(
                        Intent(context, CaltaniaLabsActivity::class.java)
                    )
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            NavigationRow(
                Icons.Outlined.Memory,
                uiStr(R.string.ui_labs),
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
