/*
 * Renders a compatibility card that checks four fixed feature names and the swapchain extension
 * against the held device data. Feature rows read values straight from the features map, while the
 * extension row only tests set membership.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class OverviewExtensionsItem(
    private val extensions: Set<String>,
    private val features: Map<String, String>
) {
    @Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        LabsCard {
            Column(
                Modifier.padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(uiStr(R.string.ui_compatibility_checks), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // The list fixes which rows appear and their order, so a feature absent from the
                // map still gets a row.
                listOf(
                    "storageBuffer16BitAccess",
                    "descriptorIndexing",
                    "timelineSemaphore",
                    "dynamicRendering"
                ).forEach {
                    // A missing key, such as timelineSemaphore, shows the not-queried label
                    // instead.
                    SummaryRow(it, features[it] ?: uiStr(R.string.ui_not_queried))
                }
                // A present extension shows a literal Available; an absent one shows the localized
                // not-reported label.
                SummaryRow("VK_KHR_swapchain", if (extensions.contains("VK_KHR_swapchain")) "Available" else uiStr(R.string.ui_not_reported))
            }
        }
    }
}
