/*
 * Declares the actions settings screens pass to their host, from pickers and presets to flag and
 * text changes.
 */
package com.caltania.cmod.ui.settings

interface SettingsCallbacks {
    fun onReinstallImageFs()

    fun onCursorSpeedChanged(percent: Int)

    fun onOpenComponents()

    fun onInstallSoundFont()

    fun onRemoveSoundFont(name: String)

    fun onChooseCaltaniaPath()

    fun onChooseShortcutPath()

    /**
     * kind, id and action are plain strings, so the implementation decides which values it
     * accepts.
     */
    fun onPresetAction(kind: String, id: String, action: String)

    fun onContentsUrlChanged(value: String)

    fun onBox64PresetSelected(id: String)

    fun onFexPresetSelected(id: String)

    fun onBooleanChanged(key: String, value: Boolean)

    fun onWineDebugChannelsChanged(value: String)
}
