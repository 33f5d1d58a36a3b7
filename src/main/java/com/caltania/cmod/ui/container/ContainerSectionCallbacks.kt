package com.caltania.cmod.ui.container

/**
 * Actions the container sections report back to the host (component install,
 * component management, the save call).
 */
interface ContainerSectionCallbacks {
    /**
     * Takes every edited value in one call. All are strings except the filter mode (Int) and the
     * red/blue swap flag (Boolean).
     */
    fun onSave(
        renderer: String,
        displayServer: String,
        screenSize: String,
        graphicsDriver: String,
        graphicsDriverConfig: String,
        audioDriver: String,
        wrapper: String,
        rendererPresentMode: String,
        rendererDriverId: String,
        rendererFilterMode: Int,
        rendererSwapRB: Boolean,
        wrapperConfig: String,
        emulator: String,
        box64Version: String,
        box64Preset: String,
        fexcoreVersion: String,
        fexcorePreset: String,
    )

    /** Navigate to the Components manage screen. */
    fun onManageComponents()

    /** Install [version] of component [type]. */
    fun onInstallComponent(
        type: String,
        version: String,
    )
}
