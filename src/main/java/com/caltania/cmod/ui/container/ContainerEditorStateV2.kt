package com.caltania.cmod.ui.container

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caltania.cmod.container.Container

/**
 * The editor's values: those of the container being edited, or a new container's defaults.
 * settings is the container the setting panes write: the edited one, or a new one's draft.
 */
class ContainerEditorStateV2(editing: Container?, val settings: Container) {
	var name by mutableStateOf(editing?.name ?: "Container")
	var runtime by mutableStateOf(editing?.wineVersion ?: "")
	var screenSize by mutableStateOf(editing?.screenSize ?: "1280x720")
	var wallpaperStamp by mutableLongStateOf(editing?.getExtra("wallpaperStamp", "0")?.toLongOrNull() ?: 0L)

	/** Writes the values onto container; the caller saves it. */
	fun applyTo(container: Container) {
		container.name = name.trim().ifEmpty { container.name }
		container.wineVersion = runtime
		container.screenSize = screenSize
		container.putExtra("wallpaperStamp", wallpaperStamp.toString())
	}
}
