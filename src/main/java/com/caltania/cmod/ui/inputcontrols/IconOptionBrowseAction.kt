/*
 * Browse click for an icon option: asks callbacks.onBrowseIcon to pick an icon for the element,
 * but only when the option has no path.
 */
package com.caltania.cmod.ui.inputcontrols

import com.caltania.cmod.inputcontrols.ControlElement

internal class IconOptionBrowseAction(
    private val option: IconOption,
    private val callbacks: ControlsEditorComposeHost.Callbacks,
    private val element: ControlElement,
) : () -> Unit {
    override fun invoke() {
        if (option.path == null) {
            callbacks.onBrowseIcon(element, option.id)
        }
    }
}
