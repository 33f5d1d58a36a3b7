/*
 * Renders two preset pickers, box64 then FEXCore, with a divider between them. Each picker gets
 * its preset list and current selection from the shared model. It reports picks through its own
 * callback. Both pickers send preset actions to the same handler, and each is given its own tag
 * string, "box64" or "fexcore".
 */
package com.caltania.cmod.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R

internal class SettingsPresetsContent(
    private val model: SettingsModel,
    private val callbacks: SettingsCallbacks,
) {
    @Composable
    fun Content() {
        PresetChoiceRow(
            Icons.Outlined.Memory,
            stringResource(R.string.box64_preset),
            model.box64Presets,
            model.selectedBox64Preset,
            "box64",
            callbacks::onBox64PresetSelected,
            callbacks::onPresetAction,
        )
        // The divider goes only between the two pickers, not after the last one.
        GroupDivider()
        PresetChoiceRow(
            Icons.Outlined.Speed,
            stringResource(R.string.fexcore_preset),
            model.fexPresets,
            model.selectedFexPreset,
            "fexcore",
            callbacks::onFexPresetSelected,
            callbacks::onPresetAction,
        )
    }
}
