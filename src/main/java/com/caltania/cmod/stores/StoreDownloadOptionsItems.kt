/*
 * Supplies the slot composables (headline, supporting text, leading and trailing icon) for each
 * row of the store download options, plus the folder dialog texts and the dropdown bodies for
 * language and speed limit. The two menu builders walk a fixed option list and mark the current
 * value with a check. A pick is first saved through StoreDownloadPreferences for the given store,
 * then handed to the caller's select, then the menu is closed. The language and speed labels are
 * shared by the row's supporting text and the menu entries, so both always read the same.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.text.format.Formatter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import java.util.Locale

// The rows of StoreDownloadOptions: folder, language, speed limit, sign in and sign out.

/** "app" follows the app locale; the others are the codes StoreDownloadPreferences.languageCode gives. */
private val languages = listOf("app", "en", "fr", "de", "es", "it", "pt-br", "pt", "ru", "zh-cn", "zh-tw", "ko", "ja", "pl")

/** Bytes per second; zero turns the pacer off. */
private val limits = listOf(0L, 512L * 1024, 1024L * 1024, 2L * 1024 * 1024, 5L * 1024 * 1024, 10L * 1024 * 1024)

/**
 * The supporting text shows the folder string exactly as passed in, with no shortening or
 * formatting.
 */
@Composable internal fun folderItemHeadline() = Text(uiStr(R.string.store_download_folder))
@Composable internal fun folderItemSupporting(folder: String) = Text(folder)
@Composable internal fun folderItemLeading() = Icon(Icons.Outlined.Folder, null)
@Composable internal fun folderItemTrailing() = Icon(Icons.Outlined.ChevronRight, null)

@Composable internal fun languageItemHeadline() = Text(uiStr(R.string.store_download_language))
@Composable internal fun languageItemSupporting(language: String) = Text(languageLabel(language))
@Composable internal fun languageItemLeading() = Icon(Icons.Outlined.Language, null)
@Composable internal fun languageItemTrailing() = Icon(Icons.Outlined.ArrowDropDown, null)

/**
 * Only the "app" code uses a string resource; every other code is shown as its Locale display name
 * in the default locale, so "pt-br" reads as Portuguese (Brazil) rather than as the raw code.
 */
@Composable
private fun languageLabel(language: String) =
    if (language == "app") uiStr(R.string.store_language_app) else Locale.forLanguageTag(language).displayName

/** Saves the picked language, then hands it to the screen and closes the menu. */
@Composable
internal fun languageMenuContent(context: Context, store: String, language: String, close: () -> Unit, select: (String) -> Unit) {
    // Only the entry equal to the current language gets the "✓ " prefix; a stored code missing
    // from the list marks no entry. Saving comes before select, so the screen gets a value that is
    // already persisted.
    languages.forEach { code ->
        DropdownMenuItem(text = { Text((if (code == language) "✓ " else "") + languageLabel(code)) }, onClick = {
            StoreDownloadPreferences.setLanguage(context, store, code)
            select(code)
            close()
        })
    }
}

@Composable internal fun speedItemHeadline() = Text(uiStr(R.string.store_speed_limit))
@Composable internal fun speedItemSupporting(limit: Long) = Text(speedLabel(limit))
@Composable internal fun speedItemLeading() = Icon(Icons.Outlined.Speed, null)
@Composable internal fun speedItemTrailing() = Icon(Icons.Outlined.ArrowDropDown, null)

/**
 * Zero or any negative limit reads as unlimited; any other byte count goes through the platform's
 * short file-size formatter for the current context, with "/s" appended.
 */
@Composable
private fun speedLabel(limit: Long) =
    if (limit <= 0) uiStr(R.string.store_speed_unlimited) else Formatter.formatShortFileSize(LocalContext.current, limit) + "/s"

/** Saves the picked limit, then hands it to the screen and closes the menu. */
@Composable
internal fun speedMenuContent(context: Context, store: String, limit: Long, close: () -> Unit, select: (Long) -> Unit) {
    // Entries are compared to the current limit by exact Long value, so a stored limit that is not
    // one of the six presets shows no check mark.
    limits.forEach { value ->
        DropdownMenuItem(text = { Text((if (value == limit) "✓ " else "") + speedLabel(value)) }, onClick = {
            StoreDownloadPreferences.setLimit(context, store, value)
            select(value)
            close()
        })
    }
}

/**
 * The store title is passed as an argument to the sign-in string, while sign out joins its label
 * and the title with " · ".
 */
@Composable internal fun loginItemHeadline(title: String) = Text(uiStr(R.string.store_sign_in, title))
@Composable internal fun loginItemLeading() = Icon(painterResource(R.drawable.ic_login), null)
@Composable internal fun signOutItemHeadline(title: String) = Text("${uiStr(R.string.steam_ui_sign_out)} · $title")
@Composable internal fun signOutItemLeading() = Icon(painterResource(R.drawable.ic_logout), null)

/**
 * The folder dialog reuses the folder row's headline string as its title.
 */
@Composable internal fun folderDialogTitle() = Text(uiStr(R.string.store_download_folder))
@Composable internal fun folderDialogText() = Text(uiStr(R.string.store_folder_help))
@Composable internal fun folderDialogChooseText() = Text(uiStr(R.string.store_folder_choose))
@Composable internal fun folderDialogResetText() = Text(uiStr(R.string.store_folder_reset))
