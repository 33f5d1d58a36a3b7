/*
 * Reverts every undo journal under the container root and returns the resulting notes. After each
 * reverted entry it updates the installed set, and it posts raw progress values through the scope.
 */
package com.caltania.cmod.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import com.caltania.cmod.container.Container
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun removeAllNotes(container: Container, prefs: SharedPreferences, scope: CoroutineScope, progress: MutableFloatState): List<String> {
    val key = "c${container.id}"
    return ComponentUndo.revertAll(container.rootDir, { name ->
        val clean = name.removeSuffix("_dll")
        // The set is read again on each callback, so each commit builds on the previous removal.
        val installed = prefs.getStringSet(key, emptySet()).orEmpty()
        // Once no journal is left for the component, drop both its entry and its "_dll" entry
        val keys = if (ComponentUndo.journalsFor(container.rootDir, clean).isEmpty()) setOf(clean, "${clean}_dll") else setOf(name)
        prefs.edit().putStringSet(key, installed - keys).commit()
    }) { value -> scope.launch { progress.floatValue = value } }
}
