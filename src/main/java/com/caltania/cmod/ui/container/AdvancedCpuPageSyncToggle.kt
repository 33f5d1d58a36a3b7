/*
 * Shows a single toggle labelled with the sync_cpu_topology string as a lazy list item; it is
 * enabled regardless of state and hands each change unchanged to onSync.
 */
package com.caltania.cmod.ui.container

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class AdvancedCpuPageSyncToggle(
    private val sync: Boolean,
    private val onSync: (Boolean) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        AdvancedToggle(
            label = uiStr(R.string.sync_cpu_topology),
            checked = sync,
            enabled = true,
            onChange = onSync,
        )
    }
}
