/*
 * Picks the confirm button text from the selected sync direction; reading the state value here
 * makes the label recompose when the direction changes.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
private fun RowScope.SteamNativeCloudDirectionLabel(direction: MutableState<SteamNativeCloud.Direction>) = Text(
    uiStr(
        if (direction.value == SteamNativeCloud.Direction.Download) {
            R.string.steam_cloud_apply_download
        } else {
            // Every direction other than Download gets the upload confirmation text.
            R.string.steam_cloud_confirm_upload
        },
    ),
)
