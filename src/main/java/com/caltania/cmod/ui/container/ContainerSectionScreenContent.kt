package com.caltania.cmod.ui.container

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import kotlin.math.max

/**
 * Holds the editing state of one container settings section. The state values are read only when
 * Save is pressed, so the latest edits are the ones saved.
 */
private class ContainerSectionScreenContent(
    private val screen: MutableState<String>,
    private val customWidth: MutableState<String>,
    private val customHeight: MutableState<String>,
    private val section: Int,
    private val settingsContainer: com.caltania.cmod.container.Container,
    private val callbacks: ContainerSectionCallbacks,
    private val renderer: MutableState<String>,
    private val displayServer: MutableState<String>,
    private val graphics: MutableState<String>,
    private val initialGraphicsDriverConfig: String,
    private val graphicsVersion: MutableState<String>,
    private val vulkanVersion: MutableState<String>,
    private val graphicsPresentMode: MutableState<String>,
    private val syncFrame: MutableState<Boolean>,
    private val disablePresentWait: MutableState<Boolean>,
    private val resourceType: MutableState<String>,
    private val bcnEmulation: MutableState<String>,
    private val bcnEmulationType: MutableState<String>,
    private val bcnEmulationCache: MutableState<Boolean>,
    private val audio: MutableState<String>,
    private val wrapper: MutableState<String>,
    private val presentMode: MutableState<String>,
    private val rendererDriverId: MutableState<String>,
    private val filterMode: MutableState<Int>,
    private val swapRB: MutableState<Boolean>,
    private val initialWrapperConfig: String,
    private val dxvkVersion: MutableState<String>,
    private val vkd3dVersion: MutableState<String>,
    private val vkd3dLevel: MutableState<String>,
    private val frameRate: MutableState<String>,
    private val maxFrameLatency: MutableState<Boolean>,
    private val async: MutableState<Boolean>,
    private val asyncCache: MutableState<Boolean>,
    private val ddrawWrapper: MutableState<String>,
    private val csmt: MutableState<Boolean>,
    private val strictShaderMath: MutableState<Boolean>,
    private val offscreenMode: MutableState<String>,
    private val wineRenderer: MutableState<String>,
    private val videoMemory: MutableState<String>,
    private val emulator: MutableState<String>,
    private val box64Version: MutableState<String>,
    private val box64Preset: MutableState<String>,
    private val fexcoreVersion: MutableState<String>,
    private val fexcorePreset: MutableState<String>,
    private val surfaceFormat: MutableState<String>,
    private val displayXBypass: MutableState<Boolean>,
    private val displayXPerformance: MutableState<Boolean>,
    private val displayXRefresh: MutableState<Boolean>,
    private val displayXMode: MutableState<String>,
    private val displayXRange: MutableState<String>,
){
    @Composable
    fun Content() {
                // Its bottom padding adds the navigation bar inset on top of the 10dp, so the
                // button stays above the system navigation bar.
                Button(
                    onClick = {
                        // A custom resolution falls back to 1280x720 per dimension when the input isn't a number
                        val resolution = if (screen.value.equals("Custom", ignoreCase = true)) {
                            // Numeric input below 1 is raised to 1 rather than replaced by the
                            // default: "0" or "-5" gives 1, while "abc" or an empty field gives
                            // 1280.
                            val customWidthValue = customWidth.value.toIntOrNull()
                            val safeWidth = if (customWidthValue == null) 1280 else max(customWidthValue, 1)
                            val customHeightValue = customHeight.value.toIntOrNull()
                            // Same rule as width: "0" gives 1, a blank field gives 720, so a
                            // custom entry always yields a "WxH" string with both parts at least
                            // 1.
                            val safeHeight = if (customHeightValue == null) 720 else max(customHeightValue, 1)
                            "${safeWidth}x${safeHeight}"
                        } else {
                            // Any preset other than "Custom" (matched in any letter case) is
                            // passed through unchanged, in whatever format the preset string
                            // already has.
                            screen.value
                        }
                        if (section == 1) {
                            // These display fields are written straight onto the container, not
                            // passed through onSave. That happens only for section 1 and before
                            // onSave runs; other sections leave them as they were.
                            settingsContainer.surfaceFormat = surfaceFormat.value
                            settingsContainer.setTrueDisplayX(displayXBypass.value)
                            settingsContainer.setDisplayXPerformanceMode(displayXPerformance.value)
                            settingsContainer.setDisplayXPresentAtRefreshRate(displayXRefresh.value)
                            settingsContainer.displayXPresentMode = displayXMode.value
                            settingsContainer.displayXDynamicRange = displayXRange.value
                        }
                        callbacks.onSave(
                            renderer.value,
                            displayServer.value,
                            resolution,
                            graphics.value,
                            mergeSemicolonConfig(
                                initialGraphicsDriverConfig,
                                mapOf(
                                    "version" to graphicsVersion.value,
                                    "vulkanVersion" to vulkanVersion.value,
                                    "presentMode" to graphicsPresentMode.value,
                                    "syncFrame" to if (syncFrame.value) "1" else "0",
                                    "disablePresentWait" to if (disablePresentWait.value) "1" else "0",
                                    "resourceType" to resourceType.value,
                                    "bcnEmulation" to bcnEmulation.value,
                                    "bcnEmulationType" to bcnEmulationType.value,
                                    "bcnEmulationCache" to if (bcnEmulationCache.value) "1" else "0",
                                ),
                            ),
                            audio.value,
                            wrapper.value,
                            presentMode.value,
                            rendererDriverId.value,
                            filterMode.value,
                            swapRB.value,
                            mergeConfig(
                                initialWrapperConfig,
                                if (wrapper.value.lowercase().contains("dxvk")) {
                                    // The wrapper name is checked case-insensitively for "dxvk" as
                                    // a substring. Only this key set or the one below is merged
                                    // into the wrapper config, never both.
                                    mapOf(
                                        "version" to dxvkVersion.value,
                                        "vkd3dVersion" to vkd3dVersion.value,
                                        "vkd3dLevel" to vkd3dLevel.value,
                                        "framerate" to frameRate.value,
                                        "maxFrameLatency" to if (maxFrameLatency.value) "1" else "0",
                                        "async" to if (async.value) "1" else "0",
                                        "asyncCache" to if (asyncCache.value) "1" else "0",
                                        "ddrawrapper" to ddrawWrapper.value,
                                    )
                                } else {
                                    // When csmt is on it is stored as "3", not "1". Every other
                                    // boolean in these maps is stored as "1"/"0".
                                    mapOf(
                                        "csmt" to if (csmt.value) "3" else "0",
                                        "strict_shader_math" to if (strictShaderMath.value) "1" else "0",
                                        "OffscreenRenderingMode" to offscreenMode.value,
                                        "renderer" to wineRenderer.value,
                                        "videoMemorySize" to videoMemory.value,
                                    )
                                },
                            ),
                            emulator.value,
                            box64Version.value,
                            box64Preset.value,
                            fexcoreVersion.value,
                            fexcorePreset.value,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
                        .height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ),
                ) {
                    androidx.compose.material3.Text(
                        stringResource(R.string.common_ui_save),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
    }
}
