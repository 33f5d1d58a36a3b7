package com.caltania.cmod.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.core.GPUInformation
import com.caltania.cmod.ui.uiStr

/** One reported capability of a driver. */
data class Capability(val key: String, val value: String)

/** Labs: the system driver's report (tap to copy) and the entry to the GPU tests. */
@Composable
fun LabsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val report = remember {
        val renderer = runCatching { GPUInformation.getRenderer(null, context) }.getOrNull().orEmpty()
        DriverReport(
            "System",
            mapOf("overview" to listOfNotNull(renderer.takeIf(String::isNotEmpty)?.let { Capability(uiStr(R.string.ui_renderer), it) })),
            if (renderer.isEmpty()) uiStr(R.string.ui_vulkan_probe_failed) else null,
        )
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 10.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text(uiStr(R.string.ui_labs), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { OverviewDriverItem(context, report)(this) }
            item {
                OverviewExtensionsItem(
                    report.get("extension").map { it.key }.toSet(),
                    report.get("feature").associate { it.key to it.value },
                )(this)
            }
            item {
                LabsCard {
                    NavigationRow(Icons.Outlined.Speed, uiStr(R.string.ui_gpu_tests), uiStr(R.string.ui_validate_and_benchmark_compatible_vulkan_drivers)) {
                        context.startActivity(Intent(context, GpuTestsActivity::class.java))
                    }
                }
            }
        }
    }
}

@Composable
fun LabsCard(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant, content = content)
}

@Composable
fun SummaryRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Puts the exported report on the clipboard. */
fun copyReport(context: Context, report: DriverReport) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(uiStr(R.string.ui_labs_graphics_information), report.export()))
}
