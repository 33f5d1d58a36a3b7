/*
 * Renders a driver report as one tappable card in a lazy list. Tapping passes the held context and
 * report to copyReport. The card shows a title, the selected driver, each overview entry of the
 * report and any error.
 */
package com.caltania.cmod.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

/**
 * The context is kept only so the click handler can pass it to copyReport; the report supplies
 * every shown value.
 */
internal class OverviewDriverItem(private val context: Context, private val report: DriverReport) {
    @Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        Surface(
            onClick = { copyReport(context, report) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(uiStr(R.string.ui_labs_graphics_information), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                SummaryRow(uiStr(R.string.ui_selected_driver), report.driver)
                // Rows follow the entry order returned for the overview key; an empty result adds
                // nothing below the driver row.
                report.get("overview").forEach { SummaryRow(it.key, it.value) }
                // The error text shows only when report.error is non-null, in the theme's error
                // color.
                report.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
