/*
 * Applies a picked folder URI: it resolves and saves the folder on the IO dispatcher, then updates
 * the error and folder Compose states.
 */
package com.caltania.cmod.stores

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun storeDownloadOptionsPicker(
    context: Context,
    store: String,
    uri: Uri,
    errorState: MutableState<String>,
    folderState: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) {
            storeDownloadOptionsPickerResult(context, uri, store)
        }
    // An empty message clears any earlier error on success.
    errorState.value = result.exceptionOrNull()?.message.orEmpty()
    // The folder is read back from preferences, so after a failure the field still shows the
    // folder that was saved before.
    folderState.value = StoreDownloadPreferences.folder(context, store).path
}
