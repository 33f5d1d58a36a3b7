/*
 * Holds the screen model as Compose state, so writing it recomposes its readers; while it is null,
 * the screen is not drawn.
 */
package com.caltania.cmod.ui.filemanager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class FileManagerViewState {
    var model by mutableStateOf<FileManagerModel?>(null)
}
