/*
 * Builds the display and renderer rows of a container's runtime settings pane and writes each user
 * choice back to both a Compose state and the Container. invoke lays out choice and toggle rows in
 * a fixed order. Which rows appear depends on the renderer state: DisplayX gets its own rows,
 * while the other renderers share the texture filter and channel swap rows. Each row's callback is
 * a remembered lambda that forwards to one private handler. Every handler first updates its
 * MutableState so the pane recomposes, then calls the matching Container setter, then calls
 * saveData. Several handlers convert between the labels shown on screen and the stored values,
 * such as "BGRA" to "bgra8" or a filter label to its list index.
 */
package com.caltania.cmod.ui.container

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.caltania.cmod.R
import com.caltania.cmod.container.Container
import com.caltania.cmod.ui.settings.SettingsCatalog
import com.caltania.cmod.ui.uiStr
import kotlin.ranges.coerceAtLeast

/** The display and renderer rows of the container runtime pane. */
internal class ContainerDisplayRendererRows(
    private val displayServerDelegate: MutableState<String>,
    private val container: Container,
    private val rendererDelegate: MutableState<String>,
    private val filterModeDelegate: MutableState<Int>,
    private val surfaceFormatDelegate: MutableState<String>,
    private val displayXBypassDelegate: MutableState<Boolean>,
    private val displayXPerformanceDelegate: MutableState<Boolean>,
    private val displayXRefreshDelegate: MutableState<Boolean>,
    private val displayXModeDelegate: MutableState<String>,
    private val displayXRangeDelegate: MutableState<String>,
    private val presentModeDelegate: MutableState<String>,
    private val catalogDelegate: State<SettingsCatalog?>,
    private val rendererDriverIdDelegate: MutableState<String>,
    private val swapRBDelegate: MutableState<Boolean>
) : @Composable () -> Unit {
    // Each change callback is cached in the composition and rebuilt only when its captured inputs change.
    @Composable
    override fun invoke() {
        run {
            val onDisplayServerChange =
                run {
                    val capturedContainer = container
                    val displayServer = displayServerDelegate
                    // This callback is keyed on both the state object and the container, so a new
                    // state instance also rebuilds it. The later callbacks are keyed on the
                    // container alone.
                    remember(displayServerDelegate, container) { { p1: String -> displayServerChanged(capturedContainer, displayServer, p1) } }
                }
            // The row shows the stored label unchanged. The handler stores the container extra as
            // "native" for "X++" and "java" for any other label.
            com.caltania.cmod.ui.settings.SettingChoice(
                uiStr(R.string.ui_display_server),
                displayServerDelegate.value,
                listOf("X11", "X++"),
                onDisplayServerChange
            )
            com.caltania.cmod.ui.settings.SettingsDivider()
            val onRendererChange =
                run {
                    val capturedContainer = container
                    val renderer = rendererDelegate
                    val filterMode = filterModeDelegate
                    // The callback also captures the filter mode state, because switching to EGL
                    // can reset the filter index.
                    remember(container) { { p1: String -> rendererChanged(capturedContainer, renderer, filterMode, p1) } }
                }
            com.caltania.cmod.ui.settings.SettingChoice(
                uiStr(R.string.ui_renderer),
                rendererDelegate.value,
                listOf("Vulkan", "EGL", "DisplayX"),
                onRendererChange
            )
            com.caltania.cmod.ui.settings.SettingsDivider()
            val onSurfaceFormatChange =
                run {
                    val capturedContainer = container
                    val surfaceFormat = surfaceFormatDelegate
                    remember(container) { { p1: String -> surfaceFormatChanged(capturedContainer, surfaceFormat, p1) } }
                }
            // Only the stored value "bgra8" is shown as "BGRA". Any other stored value, including
            // an unset one, is shown as "RGBA".
            com.caltania.cmod.ui.settings.SettingChoice(
                uiStr(R.string.ui_surface_format),
                if (surfaceFormatDelegate.value == "bgra8") "BGRA" else "RGBA",
                listOf("RGBA", "BGRA"),
                onSurfaceFormatChange
            )
            // Switching renderer replaces the rows of the other branch and their remembered
            // callbacks.
            if (rendererDelegate.value == "DisplayX") {
                // These DisplayX rows are emitted only while the renderer state is exactly
                // "DisplayX".
                com.caltania.cmod.ui.settings.SettingsDivider()
                val onBypassChange =
                    run {
                        val capturedContainer = container
                        val displayXBypass = displayXBypassDelegate
                        remember(container) { { p1: String -> displayXBypassChanged(capturedContainer, displayXBypass, p1) } }
                    }
                // The boolean bypass state is shown as a two-label choice: true appears as
                // "DisplayX+" and false as "X11".
                com.caltania.cmod.ui.settings.SettingChoice(
                    uiStr(R.string.ui_displayx_backend),
                    if (displayXBypassDelegate.value) "DisplayX+" else "X11",
                    listOf("X11", "DisplayX+"),
                    onBypassChange
                )
                com.caltania.cmod.ui.settings.SettingsDivider()
                val onPerformanceChange =
                    run {
                        val capturedContainer = container
                        val displayXPerformance = displayXPerformanceDelegate
                        remember(container) { { p1: Boolean -> displayXPerformanceChanged(capturedContainer, displayXPerformance, p1) } }
                    }
                com.caltania.cmod.ui.settings.SettingToggle(
                    uiStr(R.string.ui_performance_mode),
                    displayXPerformanceDelegate.value,
                    onCheckedChange = onPerformanceChange
                )
                com.caltania.cmod.ui.settings.SettingsDivider()
                val onRefreshChange =
                    run {
                        val capturedContainer = container
                        val displayXRefresh = displayXRefreshDelegate
                        remember(container) { { p1: Boolean -> displayXRefreshChanged(capturedContainer, displayXRefresh, p1) } }
                    }
                com.caltania.cmod.ui.settings.SettingToggle(
                    uiStr(R.string.ui_present_at_refresh_rate),
                    displayXRefreshDelegate.value,
                    onCheckedChange = onRefreshChange
                )
                com.caltania.cmod.ui.settings.SettingsDivider()
                val onModeChange =
                    run {
                        val capturedContainer = container
                        val displayXMode = displayXModeDelegate
                        remember(container) { { p1: String -> displayXModeChanged(capturedContainer, displayXMode, p1) } }
                    }
                // This present mode list includes "auto", which the Vulkan present mode row
                // further down does not offer.
                com.caltania.cmod.ui.settings.SettingChoice(
                    uiStr(R.string.ui_present_mode),
                    displayXModeDelegate.value,
                    listOf("auto", "mailbox", "fifo"),
                    onModeChange
                )
                com.caltania.cmod.ui.settings.SettingsDivider()
                // The dynamic range row exists only when the DisplayX+ backend is selected. The
                // divider above is emitted in either case.
                if (displayXBypassDelegate.value) {
                    val rangeTitle = uiStr(R.string.ui_dynamic_range)
                    // The range is stored in lowercase but shown in uppercase. For example, "hdr"
                    // is displayed as "HDR", and the handler lowercases the chosen label again
                    // before storing it.
                    val rangeValue = displayXRangeDelegate.value.uppercase()
                    val onRangeChange =
                        run {
                            val capturedContainer = container
                            val displayXRange = displayXRangeDelegate
                            remember(container) { { p1: String -> displayXRangeChanged(capturedContainer, displayXRange, p1) } }
                        }
                    com.caltania.cmod.ui.settings.SettingChoice(
                        rangeTitle,
                        rangeValue,
                        listOf("SDR", "HDR"),
                        onRangeChange
                    )
                }
            } else {
                // This branch covers every renderer value other than "DisplayX". The present mode
                // and driver rows appear only for "Vulkan", while the filter and swap rows below
                // appear for EGL and Vulkan alike.
                if (rendererDelegate.value == "Vulkan") {
                    com.caltania.cmod.ui.settings.SettingsDivider()
                    val onPresentModeChange =
                        run {
                            val capturedContainer = container
                            val presentMode = presentModeDelegate
                            remember(container) { { p1: String -> presentModeChanged(capturedContainer, presentMode, p1) } }
                        }
                    com.caltania.cmod.ui.settings.SettingChoice(
                        uiStr(R.string.ui_present_mode),
                        presentModeDelegate.value,
                        listOf("mailbox", "fifo"),
                        onPresentModeChange
                    )
                    // The driver row is skipped while the catalog state is still null. It appears
                    // once a catalog is available.
                    val catalog = catalogDelegate.value
                    if (catalog != null) {
                        val driverContainer = container
                        val rendererDriverId = rendererDriverIdDelegate
                        com.caltania.cmod.ui.settings.SettingsDivider()
                        val driverTitle = uiStr(R.string.ui_renderer_driver)
                        val driverValue = rendererDriverId.value
                        // The catalog's rendererDrivers map is passed to SettingMappedChoice
                        // unchanged, together with the stored driver id.
                        val rendererDrivers: Map<String, String> = catalog.rendererDrivers
                        val onDriverChange =
                            run {
                                // The callback is keyed on the container only and captures the
                                // same state object that supplies the displayed value.
                                remember(driverContainer) { { p1: String -> rendererDriverIdChanged(driverContainer, rendererDriverId, p1) } }
                            }
                        com.caltania.cmod.ui.settings.SettingMappedChoice(
                            driverTitle,
                            driverValue,
                            rendererDrivers,
                            onDriverChange
                        )
                    }
                }
                com.caltania.cmod.ui.settings.SettingsDivider()
                // EGL is offered only the first two filters. Both lists start with "Bilinear" at
                // index 0 and "Nearest neighbor" at index 1, so those stored indices mean the same
                // thing for both renderers.
                val filterOptions =
                    if (rendererDelegate.value == "EGL") {
                        listOf("Bilinear", "Nearest neighbor")
                    } else {
                        listOf(
                            "Bilinear",
                            "Nearest neighbor",
                            "Snapdragon Super Resolution",
                            "AMD FidelityFX Super Resolution",
                            "Lanczos 2 (16-tap)",
                            "Color Boost",
                        )
                    }
                val filterTitle = uiStr(R.string.ui_texture_filter)
                val filterMode = filterModeDelegate.value
                // An index outside the current list falls back to the first label for display
                // only. For example, a stored 4 under EGL is shown as "Bilinear" while the state
                // still holds 4.
                val filterValue = if (filterMode in filterOptions.indices) filterOptions[filterMode] else filterOptions.first()
                val onFilterChange =
                    run {
                        val capturedContainer = container
                        val filterModeState = filterModeDelegate
                        // The option list is one of the remember keys, so the handler's
                        // label-to-index lookup uses the list built for the current renderer.
                        remember(filterOptions, container) { { p1: String -> filterModeChanged(filterOptions, capturedContainer, filterModeState, p1) } }
                    }
                com.caltania.cmod.ui.settings.SettingChoice(
                    filterTitle,
                    filterValue,
                    filterOptions,
                    onFilterChange
                )
                com.caltania.cmod.ui.settings.SettingsDivider()
                val onSwapChange =
                    run {
                        val capturedContainer = container
                        val swapRB = swapRBDelegate
                        // Red/blue swap is a plain boolean passed straight through to the
                        // container.
                        remember(container) { { p1: Boolean -> swapRBChanged(capturedContainer, swapRB, p1) } }
                    }
                com.caltania.cmod.ui.settings.SettingToggle(
                    uiStr(R.string.ui_swap_red_blue_channels),
                    swapRBDelegate.value,
                    onCheckedChange = onSwapChange
                )
            }
        }
    }

    private fun displayServerChanged(
        container: Container,
        displayServer: MutableState<String>,
        it: String,
    ) {
        displayServer.value = it
        // Only the exact label "X++" maps to "native"; every other label is saved as "java".
        container.putExtra("displayServer", if (it == "X++") "native" else "java")
        // Each handler ends with saveData, so every single change is written out immediately.
        container.saveData()
    }

    private fun rendererChanged(
        container: Container,
        renderer: MutableState<String>,
        filterMode: MutableState<Int>,
        it: String,
    ) {
        renderer.value = it
        // Both renderer flags are derived from the label. Choosing "Vulkan" sets both to false,
        // and each of the other two labels sets exactly one flag.
        container.setRendererNative(it == "EGL")
        container.setUseDisplayX(it == "DisplayX")
        // EGL offers only indices 0 and 1, so a higher index is reset to Bilinear in both the
        // state and the container. For example, filter 3 (AMD FidelityFX) becomes 0, while 0 and 1
        // are kept.
        if (it == "EGL" && filterMode.value > 1) {
            filterMode.value = 0
            container.setRendererFilterMode(0)
        }
        container.saveData()
    }

    private fun surfaceFormatChanged(
        container: Container,
        surfaceFormat: MutableState<String>,
        it: String,
    ) {
        // Only the label "BGRA" stores "bgra8"; any other label stores "rgba8". The container then
        // receives the already converted value.
        surfaceFormat.value = if (it == "BGRA") "bgra8" else "rgba8"
        container.setSurfaceFormat(surfaceFormat.value)
        container.saveData()
    }

    private fun displayXBypassChanged(
        container: Container,
        displayXBypass: MutableState<Boolean>,
        it: String,
    ) {
        // The bypass flag is true only for the exact label "DisplayX+"; "X11" or any other label
        // clears it.
        displayXBypass.value = it == "DisplayX+"
        container.setTrueDisplayX(displayXBypass.value)
        container.saveData()
    }

    private fun displayXPerformanceChanged(
        container: Container,
        displayXPerformance: MutableState<Boolean>,
        value: Boolean,
    ) {
        displayXPerformance.value = value
        container.setDisplayXPerformanceMode(value)
        container.saveData()
    }

    private fun displayXRefreshChanged(
        container: Container,
        displayXRefresh: MutableState<Boolean>,
        value: Boolean,
    ) {
        displayXRefresh.value = value
        container.setDisplayXPresentAtRefreshRate(value)
        container.saveData()
    }

    private fun displayXModeChanged(
        container: Container,
        displayXMode: MutableState<String>,
        it: String,
    ) {
        displayXMode.value = it
        // The DisplayX present mode is stored separately from the Vulkan present mode handled by
        // presentModeChanged.
        container.setDisplayXPresentMode(it)
        container.saveData()
    }

    private fun displayXRangeChanged(
        container: Container,
        displayXRange: MutableState<String>,
        it: String,
    ) {
        // The label is lowercased before storing, so "HDR" is saved as "hdr", which matches the
        // uppercasing done for display.
        displayXRange.value = it.lowercase()
        container.setDisplayXDynamicRange(displayXRange.value)
        container.saveData()
    }

    private fun presentModeChanged(
        container: Container,
        presentMode: MutableState<String>,
        it: String,
    ) {
        presentMode.value = it
        // This handler is reached only from the Vulkan row, so it only ever receives "mailbox" or
        // "fifo".
        container.setRendererPresentMode(it)
        container.saveData()
    }

    private fun rendererDriverIdChanged(
        container: Container,
        rendererDriverId: MutableState<String>,
        it: String,
    ) {
        rendererDriverId.value = it
        // The id is stored exactly as SettingMappedChoice hands it back, with no check against the
        // catalog map.
        container.setRendererDriverId(it)
        container.saveData()
    }

    private fun filterModeChanged(
        filterOptions: List<String>,
        container: Container,
        filterMode: MutableState<Int>,
        it: String,
    ) {
        // indexOf returns -1 for a label missing from the list, and coerceAtLeast turns that into
        // 0 (Bilinear). For example, "Lanczos 2 (16-tap)" under Vulkan stores 4.
        filterMode.value = filterOptions.indexOf(it).coerceAtLeast(0)
        container.setRendererFilterMode(filterMode.value)
        container.saveData()
    }

    private fun swapRBChanged(
        container: Container,
        swapRB: MutableState<Boolean>,
        value: Boolean,
    ) {
        swapRB.value = value
        // The toggle value is stored unchanged in both the state and the container before saving.
        container.setRendererSwapRB(value)
        container.saveData()
    }
}
