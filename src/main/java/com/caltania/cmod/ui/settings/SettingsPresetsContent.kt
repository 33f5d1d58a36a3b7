package com.caltania.cmod.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R

internal class SettingsPresetsContent(
    private val model: SettingsModel,
    private val callbacks: SettingsCallbacks,
) : (Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        val dirty = changed
        // This lambda takes no item scope, so the mask is 3. It skips only when the bits read 2
        // and the composer allows skipping.
        if (dirty and 3 == 2 && (composer.skipping)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    491296251,
                    dirty,
                    -1,
                    "com.caltania.cmod.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsComposeHost.kt:210)"
                )
            }
            val box64Title = stringResource(R.string.box64_preset, composer, 6)
            val box64Presets = model.box64Presets
            val selectedBox64Preset = model.selectedBox64Preset
            // Each callback reference is remembered and only rebuilt when the callbacks change.
            composer.startReplaceGroup(-2146015825)
            // Each changed(callbacks) call uses its own comparison slot. The four checks in this
            // function must keep their order and count from one composition to the next.
            val box64SelectChanged = composer.changed(callbacks)
            var box64Select = composer.rememberedValue()
            if (box64SelectChanged || box64Select === Composer.Empty) {
                box64Select = callbacks::onBox64PresetSelected
                composer.updateRememberedValue(box64Select)
            }
            composer.endReplaceGroup()
            // A separate group stores onPresetAction for the box64 row, even though the fexcore
            // row stores the same reference. The two rows keep independent slots.
            composer.startReplaceGroup(-2146013624)
            val box64ActionChanged = composer.changed(callbacks)
            var box64Action = composer.rememberedValue()
            if (box64ActionChanged || box64Action === Composer.Empty) {
                box64Action = callbacks::onPresetAction
                composer.updateRememberedValue(box64Action)
            }
            composer.endReplaceGroup()
            // The remembered slots are untyped, so both casts below are unchecked. Each slot only
            // ever holds the reference stored just above.
            PresetChoiceRow(
                Icons.Outlined.Memory,
                box64Title,
                box64Presets,
                selectedBox64Preset,
                "box64",
                box64Select as (String) -> Unit,
                box64Action as (String, String, String) -> Unit,
                composer,
                0x6000,
            )
            // Sits between the box64 and fexcore rows.
            GroupDivider(composer, 0)
            val fexTitle = stringResource(R.string.fexcore_preset, composer, 6)
            val fexPresets = model.fexPresets
            val selectedFexPreset = model.selectedFexPreset
            composer.startReplaceGroup(-2145999571)
            val fexSelectChanged = composer.changed(callbacks)
            var fexSelect = composer.rememberedValue()
            if (fexSelectChanged || fexSelect === Composer.Empty) {
                fexSelect = callbacks::onFexPresetSelected
                composer.updateRememberedValue(fexSelect)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-2145997432)
            val fexActionChanged = composer.changed(callbacks)
            var fexAction = composer.rememberedValue()
            if (fexActionChanged || fexAction === Composer.Empty) {
                // The same onPresetAction as the box64 row. The rows differ in the id string and
                // lists passed alongside it.
                fexAction = callbacks::onPresetAction
                composer.updateRememberedValue(fexAction)
            }
            composer.endReplaceGroup()
            PresetChoiceRow(
                Icons.Outlined.Speed,
                fexTitle,
                fexPresets,
                selectedFexPreset,
                "fexcore",
                fexSelect as (String) -> Unit,
                fexAction as (String, String, String) -> Unit,
                composer,
                0x6000,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
