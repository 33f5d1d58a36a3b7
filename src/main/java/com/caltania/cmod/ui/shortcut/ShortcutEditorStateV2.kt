package com.caltania.cmod.ui.shortcut

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.core.GameSaveManager

/**
 * The shortcut being edited. Edits go into the shortcut's extras at once (so a preset export sees
 * them) and reach its .desktop file on save(); revision is Compose state that moves on each change.
 */
class ShortcutEditorStateV2(val shortcut: Shortcut) {
    var revision by mutableIntStateOf(0)
    private var edited = false

    fun value(key: String): String = revision.let { shortcut.getExtra(key) }

    /** An empty value removes the extra, so the container's setting applies again. */
    fun set(key: String, value: String) {
        shortcut.putExtra(key, value.ifEmpty { null })
        edited = true
        revision++
    }

    /** After a preset or another shortcut's settings were applied (and saved) to the shortcut. */
    fun reload() {
        revision++
    }

    fun save() {
        if (edited) shortcut.saveData()
        edited = false
    }
}

class SaveResult(val ok: Boolean, val fileCount: Int = 0, val wholeProfile: Boolean = false, val error: String? = null)

fun backupSaves(s: ShortcutEditorStateV2): SaveResult =
    runCatching { GameSaveManager.write(s.shortcut) }
        .fold({ SaveResult(true, it.fileCount, it.wholeProfile) }, { SaveResult(false, error = it.message) })

fun restoreSaves(s: ShortcutEditorStateV2): SaveResult =
    runCatching { GameSaveManager.restore(s.shortcut) }
        .fold({ SaveResult(true, it) }, { SaveResult(false, error = it.message) })

fun findSaveRoots(s: ShortcutEditorStateV2): List<String> = s.shortcut.loadSaveRoots()
