/*
 * Builds the Compose screen for GPU tests: a header with a back button, then one scrolling list of
 * controls, results, a preview image and saved results. GpuTestScreen holds no run logic; the
 * caller supplies status, results, history and preview path, and receives user actions through the
 * onBack, onDriverSelected, onRun and onRefreshDriver callbacks. GpuTestCard and GpuFpsValue are small
 * building blocks: a bordered card, and a label over a number converted to frames per second.
 */
package com.caltania.cmod.ui.settings

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiOptionLabel
import com.caltania.cmod.ui.uiStr
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Fixed suite names, the labels of each run's results; the driver choices come through drivers.
 */
private val gpuSuiteLabels = listOf("Geometry", "Shading", "Balanced")

/**
 * Wraps content in a full-width, rounded, outlined surface whose children are stacked with 8dp
 * gaps.
 */
@Composable
private fun GpuTestCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            content()
        }
    }
}

/**
 * Shows the label, a frames-per-second figure and an FPS caption, centred within the given
 * modifier.
 */
@Composable
private fun GpuFpsValue(label: String, value: Double?, modifier: Modifier) {
    // Converts value to frames per second as 1000 divided by it, so 20.0 gives 50.0. A null, zero,
    // negative, NaN or infinite value yields null and shows a dash.
    val fps = value?.takeIf { it.isFinite() && it > 0.0 }?.let { 1000.0 / it }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = uiOptionLabel(label),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = fps?.let { String.format(Locale.US, "%.1f", it) } ?: "—",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "FPS",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * All state arrives through parameters, so the screen recomposes from whatever the caller passes.
 */
@Composable
internal fun GpuTestScreen(
    drivers: List<String>,
    selectedDriver: String,
    status: String,
    isRunning: Boolean,
    isReady: Boolean,
    resultsText: String?,
    history: List<GpuResult>,
    previewPath: String?,
    frame: Int,
    onBack: () -> Unit,
    onDriverSelected: (String) -> Unit,
    onRun: () -> Unit,
    onRefreshDriver: () -> Unit,
) {
    // Tab-separated fields of resultsText; a null text gives an empty list rather than a single
    // empty entry.
    val headers = resultsText?.split('\t').orEmpty()
    // Keyed on frame as well as the path, so a new frame number decodes the file again even when
    // the path is unchanged. A missing or undecodable file gives a null bitmap.
    val previewBitmap = remember(frame, previewPath) {
        previewPath?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
    }
    // Keeps the first entry for each driver in list order, so drivers in latest are unique, which
    // the driver-only item keys below depend on.
    val latest = remember(history) { history.distinctBy { it.driver } }
    // Survives recomposition but not leaving the composition. It is handed to the driver picker as
    // a state holder.
    val driverMenuExpanded = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 15.dp, top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Column {
                Text(uiStr(R.string.ui_gpu_tests), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text(uiStr(R.string.ui_labs), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // One lazy item holds several composables, so they scroll as a single unit.
            item(key = "controls") {
                XsdbLabsGpuControls(isRunning, isReady, onRun)
                XsdbLabsDriverPicker(selectedDriver, driverMenuExpanded, drivers, onDriverSelected)
                XsdbLabsGpuStatus(status)
                XsdbLabsRefreshAction(isReady, onRefreshDriver)
            }
            item(key = "preview-results") {
                XsdbLabsGpuResults(headers)
                XsdbLabsCompositorPreview(previewBitmap, isRunning)
            }
            item(key = "saved-title") {
                XsdbLabsSection {
                    Text(uiStr(R.string.ui_xsdb_saved_gpu_results), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                }
            }
            // Shown only when history is empty, since latest is empty exactly then.
            if (latest.isEmpty()) {
                item(key = "empty") {
                    XsdbLabsEmptyGpuHistory()
                }
            }
            items(latest, key = { it.driver }) { result ->
                XsdbLabsGpuHistoryRow(result)
            }
            // History has more rows than latest only when some driver appears more than once, so
            // the toggle appears only then.
            if (history.size > latest.size) {
                item(key = "history-toggle") {
                    XsdbLabsGpuHistoryToggle(showHistory)
                }
                if (showHistory.value) {
                    // The key joins timestamp and driver, so it does not reuse the bare driver
                    // keys of the rows above.
                    items(history, key = { "${it.timestamp}${it.driver}" }) { result ->
                        XsdbLabsGpuHistoryRow(result)
                    }
                }
            }
        }
    }
}

/** Runs the three tests once the driver has passed its check. */
@Composable
private fun XsdbLabsGpuControls(isRunning: Boolean, isReady: Boolean, onRun: () -> Unit) {
    Button(onRun, Modifier.fillMaxWidth(), enabled = isReady && !isRunning) {
        Text(if (isRunning) uiStr(R.string.ui_running) else uiStr(R.string.ui_run_benchmark))
    }
}

/** The driver to test; [expanded] holds whether its list is open. */
@Composable
private fun XsdbLabsDriverPicker(selected: String, expanded: MutableState<Boolean>, labels: List<String>, onSelected: (String) -> Unit) {
    OutlinedButton({ expanded.value = !expanded.value }, Modifier.fillMaxWidth()) { Text(uiStr(R.string.ui_selected_driver) + ": " + selected) }
    if (expanded.value) {
        labels.forEach { label ->
            TextButton({
                expanded.value = false
                onSelected(label)
            }) { Text(label) }
        }
    }
}

@Composable
private fun XsdbLabsGpuStatus(status: String) {
    Text(status, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Checks the driver again, dropping the shown result ([isReady] or not). */
@Composable
private fun XsdbLabsRefreshAction(isReady: Boolean, onRefreshDriver: () -> Unit) {
    TextButton(onRefreshDriver) { Text(uiStr(R.string.ui_refresh_driver_information)) }
}

/** Median frame rates of the last run: fields are SUITE3, then median and p95 of each test. */
@Composable
private fun XsdbLabsGpuResults(fields: List<String>) {
    if (fields.size < 7 || fields[0] != "SUITE3") return
    GpuTestCard {
        Row(Modifier.fillMaxWidth()) {
            gpuSuiteLabels.forEachIndexed { index, label ->
                GpuFpsValue(label, fields[1 + index * 2].toDoubleOrNull(), Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun XsdbLabsCompositorPreview(bitmap: ImageBitmap?, running: Boolean) {
    if (bitmap == null && !running) return
    GpuTestCard {
        Text(uiStr(R.string.ui_vulkan_rendered_3d_cube), fontWeight = FontWeight.SemiBold)
        if (bitmap != null) Image(bitmap, contentDescription = null, modifier = Modifier.fillMaxWidth().aspectRatio(1f))
    }
}

@Composable
private fun XsdbLabsSection(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(top = 8.dp)) { content() }
}

@Composable
private fun XsdbLabsEmptyGpuHistory() {
    Text(uiStr(R.string.ui_run_the_benchmark_to_see_the_cube), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun XsdbLabsGpuHistoryRow(result: GpuResult) {
    GpuTestCard {
        Text(result.driver + "  ·  " + DateFormat.getDateTimeInstance().format(Date(result.timestamp)), fontWeight = FontWeight.SemiBold)
        Row(Modifier.fillMaxWidth()) {
            gpuSuiteLabels.forEachIndexed { index, label -> GpuFpsValue(label, result.median[index], Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun XsdbLabsGpuHistoryToggle(showHistory: MutableState<Boolean>) {
    TextButton({ showHistory.value = !showHistory.value }) { Text(uiStr(R.string.ui_saved_results)) }
}
