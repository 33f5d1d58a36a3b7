/*
 * A Compose settings card chooses between two frame-generation engines, toggles generation, and
 * picks the mode, multiplier and quality preset. Every choice goes out through the callbacks; the
 * card keeps none of these values itself. For LSFG, turning generation on needs a ready shader
 * cache, meaning LosslessScaling.getStatus returns 0. If the cache is not ready, the toggle opens
 * a document picker. The chosen file is installed off the main thread, and then showImportResult
 * refreshes the status, shows a toast, and turns generation on when the toggle started that
 * import. The remembered cacheStatus, importing and enableAfterImport states are shared by the
 * composable and both helpers.
 */
package com.caltania.cmod.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.lsfg.LosslessScaling
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

// Hosts the frame-generation engine selection and controls for LSFG and WFG.
@Composable
fun FrameGenerationSettings(
    engine: String,
    onEngineChanged: (String) -> Unit,
    enabled: Boolean,
    multiplier: Int,
    targetRate: Int,
    flowScale: Int,
    onEnabledChanged: (Boolean) -> Unit,
    onMultiplierChanged: (Int) -> Unit,
    onTargetRateChanged: (Int) -> Unit,
    onFlowScaleChanged: (Int) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The status is read once on first composition and kept here. 0 means ready; any other value
    // shows the import button instead of the ready text.
    val cacheStatus = remember { mutableIntStateOf(LosslessScaling.getStatus(context, true)) }
    val importing = remember { mutableStateOf(false) }
    // This flag is set only when turning the toggle on opened the picker, so a successful import
    // then finishes that action.
    val enableAfterImport = remember { mutableStateOf(false) }

    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) {
                // A cancelled pick clears the pending enable, so a later import through the button
                // does not switch generation on.
                enableAfterImport.value = false
                return@rememberLauncherForActivityResult
            }
            // While this is true, the import button is disabled and relabelled, until
            // showImportResult clears it.
            importing.value = true
            scope.launch {
                val result =
                    withContext(Dispatchers.IO) { LosslessScaling.installFrom(context, uri) }
                showImportResult(
                    context,
                    onEnabledChanged,
                    importing,
                    cacheStatus,
                    enableAfterImport,
                    result,
                    uri.lastPathSegment.orEmpty(),
                )
            }
        }

    SettingsCard {
        // Engines are stored as lowercase "wfg"/"lsfg" but shown in uppercase. Any stored value
        // other than "wfg" is shown as LSFG.
        val isWfg = engine == "wfg"
        SettingChoice(
            uiStr(R.string.ui_frame_generation_engine),
            if (isWfg) "WFG" else "LSFG",
            listOf("LSFG", "WFG"),
        ) {
            enableAfterImport.value = false
            onEngineChanged(if (it == "WFG") "wfg" else "lsfg")
            // Switching to LSFG while enabled re-checks the cache. If the cache is not ready,
            // generation is turned off instead of prompting an import.
            if (it == "LSFG" && enabled && !refreshStatus(context, cacheStatus)) {
                onEnabledChanged(false)
            }
        }

        SettingsDivider()
        SettingToggle(
            if (isWfg) uiStr(R.string.ui_enable_wfg_frame_generation) else uiStr(R.string.ui_enable_lsfg_frame_generation),
            enabled,
        ) {
            if (!it) {
                enableAfterImport.value = false
                onEnabledChanged(false)
            } else if (isWfg || refreshStatus(context, cacheStatus)) {
                onEnabledChanged(true)
            } else {
                enableAfterImport.value = true
                importLauncher.launch(arrayOf("application/octet-stream", "application/x-msdownload", "*/*"))
            }
        }

        if (enabled) {
            SettingsDivider()
            // Keys are target rates: -1 for automatic, 0 for fixed multiplier, and the rest
            // adaptive targets. linkedMapOf keeps the listed order. A stored rate such as 75 is
            // shown as "Fixed multiplier" but stays 75, so the multiplier row stays hidden.
            val modes =
                linkedMapOf(
                    -1 to "Automatic (display)",
                    0 to "Fixed multiplier",
                    60 to "Adaptive 60 FPS",
                    90 to "Adaptive 90 FPS",
                    120 to "Adaptive 120 FPS",
                    144 to "Adaptive 144 FPS",
                    165 to "Adaptive 165 FPS",
                )
            // The picked label is mapped back to its key by a linear search, falling back to 0.
            SettingChoice(
                uiStr(R.string.ui_generation_mode),
                modes[targetRate] ?: "Fixed multiplier",
                modes.values.toList(),
            ) { label -> onTargetRateChanged(modes.entries.firstOrNull { it.value == label }?.key ?: 0) }

            if (targetRate == 0) {
                SettingsDivider()
                // The clamp affects display only. A stored 6 shows as "4x" without being written
                // back.
                val currentMultiplier = multiplier.coerceIn(2, 4)
                SettingChoice(
                    uiStr(R.string.ui_multiplier),
                    "${currentMultiplier}x",
                    listOf("2x", "3x", "4x"),
                ) {
                    // "3x" parses to 3. Anything that does not parse becomes 2.
                    onMultiplierChanged(it.removeSuffix("x").toIntOrNull()?.coerceIn(2, 4) ?: 2)
                }
            }

            SettingsDivider()
            val flowScales =
                linkedMapOf(
                    40 to "Ultra Performance",
                    50 to "Performance",
                    70 to "Balanced",
                    100 to "Quality",
                )
            // Snaps to the nearest preset. For 60 the distances are 20, 10, 10 and 40, and
            // minByOrNull returns the first minimum, 50 (Performance).
            val currentFlow = flowScales.keys.minByOrNull { abs(it - flowScale) } ?: 70
            SettingChoice(
                uiStr(R.string.ui_quality_preset),
                flowScales[currentFlow] ?: "Balanced",
                flowScales.values.toList(),
            ) { label -> onFlowScaleChanged(flowScales.entries.firstOrNull { it.value == label }?.key ?: 70) }
        }

        if (!isWfg) {
            SettingsDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This readiness row appears only for the LSFG engine.
                if (cacheStatus.intValue == 0) {
                    Text(uiStr(R.string.ui_lsfg_ready), color = MaterialTheme.colorScheme.primary)
                } else {
                    // The button opens the picker without setting enableAfterImport, so a
                    // successful import here only refreshes the status.
                    Button(
                        onClick = {
                            importLauncher.launch(arrayOf("application/octet-stream", "application/x-msdownload", "*/*"))
                        },
                        enabled = !importing.value,
                    ) {
                        Text(if (importing.value) uiStr(R.string.ui_importing) else uiStr(R.string.ui_import_lossless_dll))
                    }
                }
            }
        }
    }
}

/**
 * Re-reads the status into the shared state, so the ready row recomposes, and returns true when
 * the status is 0.
 */
private fun refreshStatus(
    context: Context,
    cacheStatus: MutableIntState,
): Boolean {
    cacheStatus.intValue = LosslessScaling.getStatus(context, true)
    return cacheStatus.intValue == 0
}

private fun showImportResult(
    context: Context,
    onEnabledChanged: (Boolean) -> Unit,
    importing: MutableState<Boolean>,
    cacheStatus: MutableIntState,
    enableAfterImport: MutableState<Boolean>,
    result: Int,
    fileName: String,
) {
    importing.value = false
    // The status is re-read after both success and failure, so the row matches the cache after
    // each attempt.
    cacheStatus.intValue = LosslessScaling.getStatus(context, true)
    if (result == 0) {
        val variantName =
            LosslessScaling.variantName(LosslessScaling.getVariant(context, true))
        val message =
            if (fileName.isBlank()) {
                uiStr(R.string.ui_lsfg_shaders_imported_1_s, variantName)
            } else {
                uiStr(R.string.ui_lsfg_shaders_imported_1_s_from_2_s, variantName, fileName)
            }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        // Generation turns on only for an import started by the toggle. The flag is cleared on
        // both branches.
        if (enableAfterImport.value) onEnabledChanged(true)
        enableAfterImport.value = false
    } else {
        enableAfterImport.value = false
        Toast.makeText(context, losslessStatusText(result), Toast.LENGTH_LONG).show()
    }
}

/**
 * Maps installFrom and getStatus codes to messages. Code 1 and any unlisted code fall to the
 * not-imported message.
 */
private fun losslessStatusText(status: Int): String =
    when (status) {
        0 -> uiStr(R.string.ui_lossless_dll_ready)
        2 -> uiStr(R.string.ui_the_selected_file_could_not_be_read)
        3 -> uiStr(R.string.ui_the_selected_file_is_not_a_valid_lossless_dll)
        4 -> uiStr(R.string.ui_this_lossless_dll_does_not_contain_the_required_spir_v_shaders_im)
        5 -> uiStr(R.string.ui_the_selected_dll_contains_invalid_spir_v_shaders)
        6 -> uiStr(R.string.ui_the_lsfg_shader_cache_could_not_be_created)
        7 -> uiStr(R.string.ui_lossless_dxbc_translation_failed)
        else -> uiStr(R.string.ui_lossless_dll_has_not_been_imported)
    }
