/*
 * Builds one settings section for a container in Compose and saves it. ContainerSectionScreen
 * reads the container's fields and its two key=value configs into MutableState values. It holds
 * them in one ContainerSectionScreenContent that is remembered per container. The section's rows
 * write into those states, and the Save button in Content reads them back. On save, the edited
 * keys are merged into the original driver and wrapper config strings, so keys this screen does
 * not edit are kept, and everything goes to callbacks.onSave in one call.
 */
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import com.caltania.cmod.core.KeyValueSet
import com.caltania.cmod.ui.settings.DDrawWrapperChoice
import com.caltania.cmod.ui.settings.SettingChoice
import com.caltania.cmod.ui.settings.SettingToggle
import com.caltania.cmod.ui.settings.SettingsCard
import com.caltania.cmod.ui.settings.SettingsDivider
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import kotlin.math.max

/**
 * Holds each editable value of the section as a MutableState, plus the unedited config strings
 * that save merges into. Fields without private are the ones ContainerSectionScreen reads or
 * writes for its rows; the rest are only read by Content. The constructor arguments are
 * positional, and many share the type MutableState<String> or MutableState<Boolean>, so an
 * argument placed in the wrong slot still compiles.
 */
private class ContainerSectionScreenContent(
    val screen: MutableState<String>,
    val customWidth: MutableState<String>,
    val customHeight: MutableState<String>,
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
    val audio: MutableState<String>,
    val wrapper: MutableState<String>,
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
    val async: MutableState<Boolean>,
    val asyncCache: MutableState<Boolean>,
    val ddrawWrapper: MutableState<String>,
    val csmt: MutableState<Boolean>,
    private val strictShaderMath: MutableState<Boolean>,
    private val offscreenMode: MutableState<String>,
    private val wineRenderer: MutableState<String>,
    val videoMemory: MutableState<String>,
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
    // Draws only the Save button. Nothing is saved while the user edits: every value is read from
    // the states at the moment of the click.
    @Composable
    fun Content() {
                // The graphics driver config is rebuilt from its original semicolon string, with
                // the nine edited keys replaced or appended; booleans are written as "1" or "0".
                Button(
                    onClick = {
                        // A custom resolution falls back to 1280x720 per dimension when the input isn't a number
                        val resolution = if (screen.value.equals("Custom", ignoreCase = true)) {
                            // Example: width "1920" gives 1920, "0" or "-5" is raised to 1 by max,
                            // and "" or "19x" gives 1280; height works the same way with 720.
                            val customWidthValue = customWidth.value.toIntOrNull()
                            val safeWidth = if (customWidthValue == null) 1280 else max(customWidthValue, 1)
                            val customHeightValue = customHeight.value.toIntOrNull()
                            val safeHeight = if (customHeightValue == null) 720 else max(customHeightValue, 1)
                            "${safeWidth}x${safeHeight}"
                        } else {
                            // Any other choice is one of the preset sizes and is passed on
                            // unchanged.
                            screen.value
                        }
                        if (section == 1) {
                            // Only section 1 sets these six container fields, and it sets them
                            // directly on the container before onSave is called; other sections
                            // leave them as they are.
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
                                    // For a wrapper whose name contains "dxvk" in any case, only
                                    // these eight keys are merged into the comma-separated wrapper
                                    // config, and any wined3d keys already in it are kept as they
                                    // were.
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
                                    // Any other wrapper merges these five keys instead and leaves
                                    // stored dxvk keys untouched. csmt is written as "3" when on
                                    // and "0" when off. Loading treats any value but "0" as on, so
                                    // a stored "1" reads as on and is saved back as "3".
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

/**
 * A settings section of container with its Save button: screen size, DirectX wrapper and its
 * options, audio driver (section 1 also writes the DisplayX fields). Other values pass through
 * as the container has them.
 */
@Composable
internal fun ContainerSectionScreen(section: Int, container: com.caltania.cmod.container.Container, callbacks: ContainerSectionCallbacks) {
    val c = container
    // Preset sizes offered in the chooser. A stored size not in this list, such as "1366x768",
    // opens as Custom with its parts in the width and height fields.
    val sizes = listOf("800x600", "1024x768", "1280x720", "1280x800", "1600x900", "1920x1080")
    // Shorthand so each constructor argument below reads as state(...). It does not remember
    // anything by itself; the remember around the constructor does.
    fun <T> state(value: T) = mutableStateOf(value)
    // The driver config is stored with ';' separators, so they are replaced with ',' before it is
    // handed to KeyValueSet; save writes ';' again through mergeSemicolonConfig.
    val graphicsConfig = KeyValueSet(c.graphicsDriverConfig.replace(';', ','))
    val wrapperConfig = KeyValueSet(c.getDXWrapperConfig())
    // The states are created once per container object: a new container rebuilds them, while
    // recompositions keep the user's edits. section and callbacks are captured at that point too,
    // so new values passed for the same container do not reach Content. The defaults in the get
    // calls apply when a key is missing, for example presentMode "mailbox", vkd3dLevel "12_1" and
    // videoMemorySize "2048".
    val s = remember(c) {
        // "1920x1080" splits into "1920" and "1080"; a size with no 'x' fills both fields with the
        // whole string. useDisplayX wins over isRendererNative for the renderer. A missing or
        // "native" displayServer extra shows as "X++", anything else as "X11". An empty wrapper
        // starts as "dxvk".
        ContainerSectionScreenContent(
            state(if (c.screenSize in sizes) c.screenSize else "Custom"), state(c.screenSize.substringBefore('x')), state(c.screenSize.substringAfter('x')),
            section, c, callbacks,
            state(if (c.useDisplayX) "DisplayX" else if (c.isRendererNative) "EGL" else "Vulkan"),
            state(if (c.getExtra("displayServer", "native") == "native") "X++" else "X11"),
            state(c.graphicsDriver), c.graphicsDriverConfig,
            state(graphicsConfig.get("version", "")), state(graphicsConfig.get("vulkanVersion", "")), state(graphicsConfig.get("presentMode", "mailbox")),
            state(graphicsConfig.get("syncFrame", "0") == "1"), state(graphicsConfig.get("disablePresentWait", "0") == "1"),
            state(graphicsConfig.get("resourceType", "auto")), state(graphicsConfig.get("bcnEmulation", "auto")),
            state(graphicsConfig.get("bcnEmulationType", "compute")), state(graphicsConfig.get("bcnEmulationCache", "0") == "1"),
            state(c.audioDriver), state(c.getDXWrapper().ifEmpty { "dxvk" }), state(c.rendererPresentMode), state(c.rendererDriverId),
            state(c.rendererFilterMode), state(c.isRendererSwapRB), c.getDXWrapperConfig(),
            state(wrapperConfig.get("version", "")), state(wrapperConfig.get("vkd3dVersion", "")), state(wrapperConfig.get("vkd3dLevel", "12_1")),
            state(wrapperConfig.get("framerate", "0")), state(wrapperConfig.get("maxFrameLatency", "0") == "1"),
            state(wrapperConfig.get("async", "0") == "1"), state(wrapperConfig.get("asyncCache", "0") == "1"),
            state(wrapperConfig.get("ddrawrapper", "none")), state(wrapperConfig.get("csmt", "3") != "0"),
            state(wrapperConfig.get("strict_shader_math", "1") == "1"), state(wrapperConfig.get("OffscreenRenderingMode", "fbo")),
            state(wrapperConfig.get("renderer", "gl")), state(wrapperConfig.get("videoMemorySize", "2048")),
            state(c.emulator), state(c.box64Version), state(c.box64Preset), state(c.getFEXCoreVersion()), state(c.getFEXCorePreset()),
            state(c.surfaceFormat), state(c.isTrueDisplayX), state(c.isDisplayXPerformanceMode), state(c.isDisplayXPresentAtRefreshRate),
            state(c.displayXPresentMode), state(c.displayXDynamicRange),
        )
    }
    // Stacks the size and audio card, then the wrapper card, then the Save button.
    androidx.compose.foundation.layout.Column {
        SettingsCard {
            SettingChoice(stringResource(R.string.screen_size), s.screen.value, sizes + "Custom") { s.screen.value = it }
            // The width and height fields appear only for the exact value "Custom".
            if (s.screen.value == "Custom") {
                androidx.compose.foundation.layout.Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                    // Text is stored as typed, letters included; it is only checked when Save
                    // converts it.
                    OutlinedTextField(s.customWidth.value, { s.customWidth.value = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.width)) }, singleLine = true)
                    OutlinedTextField(s.customHeight.value, { s.customHeight.value = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.height)) }, singleLine = true)
                }
            }
            SettingsDivider()
            // The state starts as the container's stored driver and is saved as it is unless the
            // user picks one of these two.
            SettingChoice(stringResource(R.string.audio_driver), s.audio.value, listOf("alsa", "pulseaudio")) { s.audio.value = it }
        }
        SettingsCard {
            // The row set below uses the same lowercase contains("dxvk") check as save, so a
            // stored name such as "DXVK-async" shows the dxvk rows and saves the dxvk keys.
            SettingChoice(stringResource(R.string.dxwrapper), s.wrapper.value, listOf("dxvk", "wined3d")) { s.wrapper.value = it }
            if (s.wrapper.value.lowercase().contains("dxvk")) {
                SettingsDivider()
                SettingToggle(stringResource(R.string.enabled_async), s.async.value) { s.async.value = it }
                SettingsDivider()
                SettingToggle(stringResource(R.string.enabled_async_cache), s.asyncCache.value) { s.asyncCache.value = it }
                SettingsDivider()
                DDrawWrapperChoice(s.ddrawWrapper.value) { s.ddrawWrapper.value = it }
            } else {
                SettingsDivider()
                SettingToggle(stringResource(R.string.csmt), s.csmt.value) { s.csmt.value = it }
                SettingsDivider()
                // The choice is kept as a string and saved under videoMemorySize without
                // conversion.
                SettingChoice(stringResource(R.string.video_memory_size), s.videoMemory.value, listOf("512", "1024", "2048", "4096")) { s.videoMemory.value = it }
            }
        }
        // Called last so the button sits under the cards, and it reads the same state objects that
        // the rows above write.
        s.Content()
    }
}

/** base "key=value;key=value" with values put in (replacing or adding), in the same form. */
internal fun mergeSemicolonConfig(base: String, values: Map<String, String>): String = merge(base, values, ";")

/** base "key=value,key=value" with values put in (replacing or adding), in the same form. */
internal fun mergeConfig(base: String, values: Map<String, String>): String = merge(base, values, ",")

/**
 * Parses base into an ordered map, lets values override it, and joins it back with the same
 * separator. Pieces without '=' are dropped, keys and values are trimmed, and a piece like "a=b=c"
 * keeps "b=c" as its value. A key repeated in base keeps its first position with its last value.
 */
private fun merge(base: String, values: Map<String, String>, separator: String): String {
    // Insertion order keeps existing keys in their original place and puts new keys from values at
    // the end.
    val merged = LinkedHashMap<String, String>()
    // An empty base splits into one empty piece, which the filter drops, so the result is only the
    // new values.
    base.split(separator).filter { '=' in it }.forEach { merged[it.substringBefore('=').trim()] = it.substringAfter('=').trim() }
    merged.putAll(values)
    // Example: base "a=1, b=2,x" with values {b=5, c=3} gives "a=1,b=5,c=3"; the dropped "x" and
    // the spaces around pieces are not written back.
    return merged.entries.joinToString(separator) { "${it.key}=${it.value}" }
}
