package com.caltania.cmod.ui.container

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.contents.ContentsManager
import com.caltania.cmod.core.FileUtils
import com.caltania.cmod.xenvironment.ImageFs
import java.io.File
import kotlin.concurrent.thread

/** The installed Wine/Proton runtimes: the wine-* and proton-* folders under the image's opt. */
fun installedRuntimes(context: Context): List<String> =
	File(ImageFs.find(context).rootDir, "opt").listFiles { f -> f.isDirectory && (f.name.startsWith("wine") || f.name.startsWith("proton")) }
		?.map { it.name }?.sorted() ?: emptyList()

/**
 * Makes the container on a worker thread: its folder with the draft's settings, drive C:, the
 * editor's values and, when none was chosen, the default 32-bit emulator (FEXCore on arm64, else
 * Box64); then clears creating and calls
 * onCreated on the main thread.
 */
internal fun createContainer(
	state: ContainerEditorStateV2,
	context: Context?,
	contents: ContentsManager?,
	manager: ContainerManager?,
	creating: MutableState<Boolean>,
	arm64: Boolean,
	onCreated: () -> Unit,
) {
	creating.value = true
	thread {
		contents?.syncContents()
		val container = manager!!.createContainer(state.name.trim().ifEmpty { "Container" })
		if (state.settings.rootDir.isDirectory && FileUtils.copy(state.settings.rootDir, container.rootDir)) container.loadData()
		state.applyTo(container)
		if (container.emulator.isEmpty()) container.emulator = if (arm64) "FEXCore" else "Box64"
		File(container.rootDir, ".wine/drive_c").mkdirs()
		container.saveData()
		Handler(context!!.mainLooper ?: Looper.getMainLooper()).post {
			creating.value = false
			onCreated()
		}
	}
}
