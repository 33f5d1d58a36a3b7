/*
 * Renders one tile of an icon gallery inside a lazy list and edits a control element's icon from
 * it. The tile picks its option by index, draws a primary-colour border when that option matches
 * the element's current icon, and on click writes the option into the element, calls
 * invalidateIconCache on the canvas, then calls save. A long click passes the option to the host
 * callbacks instead. Options without a path are built-in icons chosen by id, and options with a
 * path are custom images.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.caltania.cmod.ui.inputcontrols

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.inputcontrols.ControlElement
import com.caltania.cmod.ui.uiStr
import com.caltania.cmod.widget.InputControlsView

/** Long-click action of a gallery cell; captures the option, the callbacks and the element. */
@Composable
private fun iconGalleryClickAction(
    option: IconOption,
    callbacks: ControlsEditorComposeHost.Callbacks,
    element: ControlElement,
): () -> Unit = {
    if (option.path == null) callbacks.localImageRemoved() else callbacks.localImageForceDeleteRequested(option.path)
}

/**
 * One item of the icon gallery: a 44dp tile that selects the icon on click and outlines the
 * icon currently set on the element. Built-in icons (no path) are tinted.
 */
@Composable
fun IconGalleryItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<IconOption>,
    element: ControlElement,
    callbacks: ControlsEditorComposeHost.Callbacks,
    canvas: InputControlsView,
    save: () -> Unit,
) {
    // The index must lie within items, or the list lookup throws.
    val option = items[index]
    val selected =
        if (option.path == null) {
            // A built-in tile counts as selected only while no custom path is set, so a leftover
            // matching iconId does not outline it beside a custom image. For example, iconId 5
            // with customIconPath null outlines option id 5.
            element.customIconPath == null && option.id == element.iconId
        } else {
            option.path == element.customIconPath
        }
    Surface(
        modifier =
            Modifier
                .size(44.dp)
                .combinedClickable(
                    onLongClick = iconGalleryClickAction(option, callbacks, element),
                    onClick = {
                        if (option.path == null) {
                            // Clearing the path first lets the built-in selection rule match this
                            // option.
                            element.customIconPath = null
                            element.iconId = option.id
                        } else {
                            element.customIconPath = option.path
                            // A custom image keeps iconId at 0, and selection then compares paths
                            // only.
                            element.iconId = 0
                        }
                        canvas.invalidateIconCache()
                        save()
                    },
                ),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        // The label falls back to the option id when there is no path, and the blue tint applies
        // to built-in icons only.
        Image(
            bitmap = option.bitmap,
            contentDescription = uiStr(R.string.ui_icon_1_s, option.path ?: option.id),
            modifier = Modifier.padding(4.dp),
            colorFilter = if (option.path == null) ColorFilter.tint(Color(0xFF2184FF)) else null,
        )
    }
}
