/*
 * Labels the dismiss button as back while the result text is blank, meaning empty or whitespace,
 * and as close once a result is set.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
private fun RowScope.SteamNativeCloudCloseLabel(result: MutableState<String>) = Text(
    if (result.value.isBlank()) uiStr(R.string.steam_ui_back) else uiStr(R.string.ui_close),
)
