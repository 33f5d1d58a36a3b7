/*
 * Runs backupSaves on the IO dispatcher and turns its result into a user message, then bumps the
 * refresh key and clears the busy flag.
 */
package com.caltania.cmod.ui.shortcut

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun backupGameSaves(
    s: ShortcutEditorStateV2,
    messageState: MutableState<String>,
    refreshKeyState: MutableIntState,
    busyState: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { backupSaves(s) }
    messageState.value = when {
        // A failed result shows its error, or "unknown error" when the error is null.
        !result.ok -> uiStr(R.string.ui_backup_failed_1_s, result.error ?: "unknown error")
        result.wholeProfile -> uiStr(
            R.string.ui_backup_complete_1_s_files_the_wine_profile_was_used_because_no_pe,
            result.fileCount,
        )
        else -> uiStr(R.string.ui_backup_complete_1_s_files, result.fileCount)
    }
    // Bumped after the message is set, so observers of the key see a changed value.
    refreshKeyState.intValue += 1
    busyState.value = false
}
