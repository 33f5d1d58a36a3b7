/*
 * Saves a picked URI's file path as the store's download folder and wraps any exception in a
 * Result.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.net.Uri

import com.caltania.cmod.R
import com.caltania.cmod.core.FileUtils
import com.caltania.cmod.ui.uiStr

import java.io.File

internal suspend fun storeDownloadOptionsPickerResult(
    context: Context,
    uri: Uri,
    store: String,
): Result<Unit> = runCatching {
    val path = FileUtils.getFilePathFromUri(context, uri)
    // A URI that gives no path fails here with a localized message, so nothing is saved.
    if (path.isNullOrBlank()) error(uiStr(R.string.steam_folder_unavailable))
    StoreDownloadPreferences.setFolder(context, store, File(path))
}
