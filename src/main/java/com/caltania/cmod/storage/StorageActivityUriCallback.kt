/*
 * Wraps a URI-result callback as a function object that forwards the picked URI to
 * handleUriSelected.
 */
package com.caltania.cmod.storage

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StorageActivityUriCallback(
    private val scope: CoroutineScope,
    private val workingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val snapshotState: MutableState<StorageSnapshot?>,
    private val activity: StorageActivity,
    private val selected: Set<String>,
    private val refreshCount: MutableIntState,
) : (Uri?) -> Unit {
    /**
     * Every constructor value is passed through unchanged, followed by the URI, which may be null.
     */
    override fun invoke(uri: Uri?) = handleUriSelected(
        scope,
        workingState,
        errorState,
        snapshotState,
        activity,
        selected,
        refreshCount,
        uri,
    )
}
