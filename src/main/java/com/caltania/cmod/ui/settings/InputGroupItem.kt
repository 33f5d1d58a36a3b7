/*
 * Builds the input settings card: a cursor speed row followed by on/off switches, with a divider
 * before each switch. Speed changes go to callbacks.onCursorSpeedChanged as a percent. Every
 * switch reports through callbacks.onBooleanChanged with its own key.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

class InputGroupItem(
    private val model: SettingsModel,
    private val callbacks: SettingsCallbacks,
) {
    @Composable
    fun LazyItemScope.Content() {
        GroupCard {
            // The percent from the model is shown as is, and the new value is handed unchanged to
            // the callback reference.
            CursorSpeedRow(
                percent = model.cursorSpeedPercent,
                onPercentChanged = callbacks::onCursorSpeedChanged,
            )
            GroupDivider()
            // This label and the XR label use stringResource directly, while the last two rows go
            // through uiStr.
            ToggleRow(
                label = stringResource(R.string.use_dri3_extension),
                checked = model.useDri3,
                onToggle = { callbacks.onBooleanChanged("use_dri3", it) },
            )
            // The XR toggle is only shown on devices that support it
            if (model.xrSupported) {
                // The divider is inside the if, so when XR is unsupported no doubled divider
                // appears between the DRI3 and pointer capture rows.
                GroupDivider()
                ToggleRow(
                    label = stringResource(R.string.use_xr),
                    checked = model.useXr,
                    onToggle = { callbacks.onBooleanChanged("use_xr", it) },
                )
            }
            GroupDivider()
            ToggleRow(
                label = uiStr(R.string.ui_capture_external_pointer),
                checked = model.cursorLock,
                onToggle = { callbacks.onBooleanChanged("cursor_lock", it) },
            )
            GroupDivider()
            // This row is reported under the key xinput_toggle, which differs from its model field
            // name xInput.
            ToggleRow(
                label = uiStr(R.string.ui_disable_xinput_used_for_exclusive_m_kb_support),
                checked = model.xInput,
                onToggle = { callbacks.onBooleanChanged("xinput_toggle", it) },
            )
        }
    }
}
