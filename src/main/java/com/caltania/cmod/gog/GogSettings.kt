/*
 * Stores whether GOG is enabled in private shared preferences, with true as the default. A Compose
 * int state is increased on each change, so composables that call enabled recompose when the
 * setting changes. setEnabled refuses to change the setting while GogLibrary reports busy, and
 * calls GogLibrary.open when GOG is turned on.
 */
package com.caltania.cmod.gog

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object GogSettings {
    private var revision by mutableIntStateOf(0)

    @Suppress("UNUSED_EXPRESSION")
    fun enabled(context: Context): Boolean {
        // Reading the revision lets Compose observers refresh when the setting changes.
        revision
        return context
            .getSharedPreferences("gog-settings", Context.MODE_PRIVATE)
            .getBoolean("enabled", true)
    }

    fun setEnabled(
        context: Context,
        enabled: Boolean,
    ) {
        // While busy, this throws IllegalStateException before the preference is written.
        check(!GogLibrary.mutable.value.busy) { "Finish or cancel the GOG download before changing this setting" }
        context
            .getSharedPreferences("gog-settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .apply()
        // apply updates the in-memory preferences at once, so a recomposition triggered here reads
        // the new value.
        revision++
        if (enabled) GogLibrary.open(context)
    }
}
