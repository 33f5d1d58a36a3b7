/*
 * Builds the Compose screen for GPU tests: a header with a back button, then one scrolling list of
 * controls, results, a preview image and saved results. GpuTestScreen holds no run logic; the
 * caller supplies status, results, history and preview path, and receives user actions through the
 * onBack, onSuiteSelected, onRun and onClear callbacks. GpuTestCard and GpuFpsValue are small
 * building blocks: a bordered card, and a label over a number converted to frames per second.
 */
package com.caltania.cmod.ui.settings

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiOptionLabel
import com.caltania.cmod.ui.uiStr
import java.util.Locale

/**
 * Fixed suite names; GpuTestScreen does not read this list and takes its choices through
 * suiteLabels.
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
private fun GpuTestScreen(
    suiteLabels: List<String>,
    selectedSuite: String,
    status: String,
    isRunning: Boolean,
    isBusy: Boolean,
    resultsText: String?,
    history: List<GpuResult>,
    previewPath: String?,
    frame: Int,
    onBack: () -> Unit,
    onSuiteSelected: (String) -> Unit,
    onRun: () -> Unit,
    onClear: () -> Unit,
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
    // Survives recomposition but not leaving the composition. It is handed to the suite picker as
    // a state holder.
    val registered = remember { mutableStateOf(false) }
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
                XsdbLabsGpuControls(isRunning, isBusy, onRun)
                XsdbLabsSuitePicker(selectedSuite, registered, suiteLabels, onSuiteSelected)
                XsdbLabsGpuStatus(status)
                XsdbLabsClearAction(isBusy, onClear)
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
