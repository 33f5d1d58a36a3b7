/*
 * Looks up save roots on the IO dispatcher, publishes them, and reports how many were found before
 * bumping the refresh key and clearing busy.
 */
package com.caltania.cmod.ui.shortcut

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reloadSaveRoots(
    s: ShortcutEditorStateV2,
    rootsState: MutableState<List<String>>,
    messageState: MutableState<String>,
    refreshKeyState: MutableIntState,
    busyState: MutableState<Boolean>,
) {
    val roots = withContext(Dispatchers.IO) { findSaveRoots(s) }
    rootsState.value = roots
    // An empty list gets the no-folder message; otherwise the count, for example 2, fills the
    // detected-locations message.
    messageState.value = if (rootsState.value.isEmpty()) {
        uiStr(R.string.ui_no_per_game_save_folder_detected)
    } else {
        uiStr(R.string.ui_detected_1_s_save_location_2_s, rootsState.value.size)
    }
    refreshKeyState.intValue += 1
    busyState.value = false
}
