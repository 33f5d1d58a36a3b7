/*
 * Keeps the selected UI theme in a process-wide Compose state backed by the default shared
 * preferences. The first call to any public method loads the stored id once. Later calls read only
 * the in-memory state, so composables that read currentTheme() recompose when setTheme changes it.
 */
package com.caltania.cmod.ui.theme

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.preference.PreferenceManager

object CaltaniaThemeManager {
    private const val PREF_KEY = "caltania_ui_theme"
    /**
     * Only ensureInitialized sets this, and nothing resets it, so the preference is read at most
     * once per process.
     */
    private var initialized = false
    private val currentState: MutableState<CaltaniaThemeType> = mutableStateOf(CaltaniaThemeType.BLACK)

    private fun ensureInitialized(context: Context) {
        if (initialized) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        // A missing or unrecognised stored id becomes BLACK through fromId.
        currentState.value = CaltaniaThemeType.fromId(prefs.getString(PREF_KEY, CaltaniaThemeType.BLACK.id))
        initialized = true
    }

    @Composable
    fun currentTheme(): CaltaniaThemeType {
        val context = LocalContext.current
        ensureInitialized(context)
        return currentState.value
    }

    fun currentTheme(context: Context): CaltaniaThemeType {
        ensureInitialized(context)
        return currentState.value
    }

    fun setTheme(context: Context, theme: CaltaniaThemeType) {
        ensureInitialized(context)
        // Choosing the theme already in use skips both the preference write and the state update.
        if (currentState.value == theme) return
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            .edit()
            .putString(PREF_KEY, theme.id)
            .apply()
        currentState.value = theme
    }
}
