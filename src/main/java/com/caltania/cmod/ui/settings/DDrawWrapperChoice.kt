/*
 * Shows a settings choice of DDraw wrappers, keyed by each entry D7VKManager lists and labelled
 * with D7VKManager.getWrapperLabel.
 */
package com.caltania.cmod.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.caltania.cmod.R
import com.caltania.cmod.contents.D7VKManager
import com.caltania.cmod.ui.uiStr

@Composable
fun DDrawWrapperChoice(selected: String, onSelected: (String) -> Unit) {
    val context = LocalContext.current
    // The entry-to-label map is rebuilt only when the Context changes.
    val labels = remember(context) {
        D7VKManager.getWrapperEntries(context).associateWith(D7VKManager::getWrapperLabel)
    }
    SettingMappedChoice(uiStr(R.string.ddraw_wrapper), selected, labels, onSelected)
}
