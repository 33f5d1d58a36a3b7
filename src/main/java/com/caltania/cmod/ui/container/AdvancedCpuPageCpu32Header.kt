/*
 * Draws one lazy list item for the 32-bit processor affinity section: a semi-bold heading, then a
 * CpuSelector over the cpu32 flags passed in; the scope argument is not used.
 */
package com.caltania.cmod.ui.container

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class AdvancedCpuPageCpu32Header(
    private val cpu32: List<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = uiStr(R.string.processor_affinity_32_bit_apps),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        CpuSelector(cpu32)
    }
}
