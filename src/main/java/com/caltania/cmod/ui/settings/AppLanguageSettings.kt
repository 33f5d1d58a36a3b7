package com.caltania.cmod.ui.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.caltania.cmod.ui.UiStrings

/**
 * Manual override for the app UI language, built on the AndroidX per-app locale mechanism
 * (AppCompatDelegate). An empty tag means "follow the system".
 */
object AppLanguageSettings {
    /** Selectable tags. */
    val supportedTags: List<String> = listOf("", "en", "pt-BR")

    /** Applies [tags] (empty = follow system). */
    fun select(tags: String) {
        // Any tag outside supportedTags throws IllegalArgumentException before the locale is
        // changed.
        require(tags in supportedTags)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tags))
        UiStrings.invalidate()
    }
}
