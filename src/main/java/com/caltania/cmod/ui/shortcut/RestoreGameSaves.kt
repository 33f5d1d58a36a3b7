/*
 * Runs restoreSaves on the IO dispatcher and reports the restored file count or the error, then
 * bumps the refresh key and clears busy.
 */
package com.caltania.cmod.ui.shortcut

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreGameSaves(
    s: ShortcutEditorStateV2,
    messageState: MutableState<String>,
    refreshKeyState: MutableIntState,
    busyState: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { restoreSaves(s) }
    messageState.value = if (result.ok) {
        "Restored " + result.fileCount + " files."
    } else {
        // A null error falls back to "unknown error" in the failure message.
        uiStr(R.string.ui_restore_failed_1_s, result.error ?: "unknown error")
    }
    refreshKeyState.intValue += 1
    busyState.value = false
}
