/*
 * Icon button that flips the shared visible state on each click. It shows VisibilityOff while
 * visible is true and Visibility while it is false, and its content description uses the
 * show-password string in both cases.
 */
package com.caltania.cmod.steam

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
internal fun VisibilityToggleButton(visible: MutableState<Boolean>) {
    IconButton(onClick = { visible.value = !visible.value }) {
        Icon(
            imageVector = if (visible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = uiStr(R.string.steam_ui_show_password),
        )
    }
}
