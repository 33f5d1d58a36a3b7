/*
 * Builds the container editor screen: a fixed side list of four categories picks which settings
 * column is drawn, and a Create button follows only when no container is being edited. The name
 * and runtime choice stay in ContainerEditorStateV2 until applyTo writes them onto a container.
 * The wallpaper picker, the runtime pane, the frame generation block and the graphics section all
 * write state.settings. All of those except the wallpaper copy also save it. The runtime catalog
 * loads off the main thread, and it loads again whenever revision goes up, which installRuntime
 * does after each download attempt. installing and revision are created once here and shared by
 * the runtime pane and the section callbacks.
 */
package com.caltania.cmod.ui.container

import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import com.caltania.cmod.ui.settings.FrameGenerationSettings
import com.caltania.cmod.components.WindowsComponents
import com.caltania.cmod.ui.settings.SettingsCatalog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.container.Container
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.contents.ContentsManager
import com.caltania.cmod.ui.uiStr
import com.caltania.cmod.ui.theme.sidebarRailHighlightColor

/** A category entry of the editor's side list; the selected one is highlighted. */
@Composable
internal fun ContainerNavItemV2(label: String, selected: Boolean, onClick: () -> Unit) {
	// The background comes before padding in the modifier chain, so the highlight covers the
	// padded area as well as the text.
	Text(
		label,
		modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
			.then(if (selected) Modifier.background(sidebarRailHighlightColor()) else Modifier)
			.padding(horizontal = 16.dp, vertical = 12.dp),
		color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
		style = MaterialTheme.typography.titleSmall,
	)
}

/**
 * The create/edit-container screen: top bar, the categories on the side and the selected
 * category's settings; a new container gets the Create button. The runtime, graphics and advanced
 * settings edit state.settings (the edited container, or a new one's draft).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ContainerEditorV2Content(
	editing: Container?,
	state: ContainerEditorStateV2,
	runtimes: List<String>,
	manager: ContainerManager,
	onBack: () -> Unit,
	onCreated: () -> Unit,
) {
	val context: Context = LocalContext.current
	// Only the first, preferred ABI is checked, so a device that lists arm64-v8a second counts as
	// not arm64.
	val arm64 = Build.SUPPORTED_ABIS.firstOrNull() == "arm64-v8a"
	// A category is selected and matched by its label text, so the branches below depend on this
	// order: general, runtime, graphics, advanced.
	val categories = listOf(uiStr(R.string.general), uiStr(R.string.ui_runtime), uiStr(R.string.ui_graphics), uiStr(R.string.advanced))
	val category = remember { mutableStateOf(categories[0]) }
	val creating = remember { mutableStateOf(false) }
	// Holds "component:version" keys for downloads in progress, added and removed by
	// installRuntime.
	val installing = remember { mutableStateOf(emptySet<String>()) }
	val revision = remember { mutableStateOf(0) }
	// The catalog is null until the first load finishes. Keying on revision.value restarts the
	// load on the IO dispatcher after each increment.
	val catalog = produceState<SettingsCatalog?>(null, revision.value) { value = withContext(Dispatchers.IO) { SettingsCatalog.load(context) } }
	// The chosen image is copied as wallpaper.png into the root directory of state.settings, which
	// is created first, so a new container's draft gets the file too.
	val wallpaper = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
		if (uri != null && context.contentResolver.openInputStream(uri)?.use { input -> File(state.settings.rootDir.apply { mkdirs() }, "wallpaper.png").outputStream().use { input.copyTo(it) } } != null) {
			// The stamp changes only when the stream opened and the copy finished. Because it is
			// Compose state, anything reading it recomposes and can pick up the new file.
			state.wallpaperStamp = System.currentTimeMillis()
		}
	}
	Scaffold(topBar = { ContainerEditorV2AppBar(editing, state, onBack) }) { padding ->
		Row(Modifier.fillMaxSize().padding(padding)) {
			// A fixed 180 dp side list; the settings column takes the rest of the width.
			LazyColumn(Modifier.width(180.dp).fillMaxHeight()) {
				ContainerEditorV2CategoryItems(categories, category)
			}
			Column(Modifier.weight(1f).fillMaxHeight()) {
				// Advanced has no scrolling wrapper. It sits in a weight(1f) column so the Create
				// button below keeps its place.
				if (category.value == categories[3]) {
					Column(Modifier.weight(1f)) { AdvancedContainerScreen(state.settings, editing) }
				} else Column(
					Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
					verticalArrangement = Arrangement.spacedBy(12.dp),
				) {
					when (category.value) {
						categories[0] -> {
							// Name edits go only to state.name; applyTo later trims the name and
							// writes it, keeping the old name when the result is blank.
							OutlinedTextField(state.name, { state.name = it }, label = { Text(uiStr(R.string.name)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
							Text(uiStr(R.string.ui_wallpaper_image), style = MaterialTheme.typography.labelLarge)
							OutlinedButton({ wallpaper.launch(arrayOf("image/*")) }) { ContainerCategoryV2WallpaperButtonText(state) }
						}
						categories[1] -> {
							Text(uiStr(R.string.wine_version), style = MaterialTheme.typography.labelLarge)
							FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
								// Picking a chip changes only state.runtime; nothing is saved
								// until applyTo.
								for (runtime in runtimes) FilterChip(state.runtime == runtime, { state.runtime = runtime }, { Text(runtime) })
							}
							// Unlike the chips above, the runtime pane writes and saves
							// state.settings at each change.
							ContainerRuntimePane(state.settings, arm64, catalog, installing, revision)
						}
						else -> {
							// The else branch is the graphics category.
							ContainerFrameGeneration(state.settings)
							// The callbacks object is remembered per settings container, so
							// context, editing and the shared states it captured on first use stay
							// in use for that container.
							ContainerSectionScreen(1, state.settings, remember(state.settings) { sectionCallbacks(context, state, editing, installing, revision) })
						}
					}
				}
				// Only a new container gets the Create button; an edited one is saved by its panes
				// as they change.
				if (editing == null) {
					ContainerEditorV2CreateButton(state, context, ContentsManager(context), manager, creating, arm64, onCreated)
				}
			}
		}
	}
}

/** The container's frame generation settings, saved at each change. */
@Composable
private fun ContainerFrameGeneration(c: Container) {
	// The counter is remembered per container, so switching containers starts it again at zero.
	val changes = remember(c) { mutableIntStateOf(0) }
	fun set(key: String, value: Any) {
		c.putExtra(key, value.toString())
		c.saveData()
		changes.intValue++
	}
	// Reading the counter subscribes this composable to it. Each set then recomposes it and reads
	// the extras from c again, since c itself is not observable state.
	changes.intValue
	// Defaults when an extra is missing: engine "lsfg", multiplier 2, target rate 0, flow scale
	// 70. Frame generation is on only when the stored value is "1".
	FrameGenerationSettings(
		c.getExtra("frameGenEngine", "lsfg"), { set("frameGenEngine", it) }, c.getExtra("frameGen") == "1",
		c.getExtra("frameGenMultiplier", "2").toInt(), c.getExtra("frameGenTargetRate", "0").toInt(), c.getExtra("frameGenFlowScale", "70").toInt(),
		{ set("frameGen", if (it) "1" else "0") }, { set("frameGenMultiplier", it) }, { set("frameGenTargetRate", it) }, { set("frameGenFlowScale", it) },
	)
}

/** Writes a section's values onto state.settings and saves it. */
private fun sectionCallbacks(
	context: Context,
	state: ContainerEditorStateV2,
	editing: Container?,
	installing: MutableState<Set<String>>,
	revision: MutableState<Int>,
) = object : ContainerSectionCallbacks {
	// Copies every value handed over by the section onto state.settings, then saves once and shows
	// a toast.
	override fun onSave(
		renderer: String, displayServer: String, screenSize: String, graphicsDriver: String, graphicsDriverConfig: String,
		audioDriver: String, wrapper: String, rendererPresentMode: String, rendererDriverId: String, rendererFilterMode: Int,
		rendererSwapRB: Boolean, wrapperConfig: String, emulator: String, box64Version: String, box64Preset: String,
		fexcoreVersion: String, fexcorePreset: String,
	) {
		val c = state.settings
		// Screen size also goes into the editor state, so a later applyTo writes the same value
		// instead of the one loaded at start.
		state.screenSize = screenSize
		c.screenSize = screenSize
		// Renderer labels map to two flags: "EGL" sets native rendering, "DisplayX" sets DisplayX,
		// and any other label such as "Vulkan" clears both. The runtime pane reads these flags
		// back in the reverse order.
		c.setRendererNative(renderer == "EGL")
		c.setUseDisplayX(renderer == "DisplayX")
		// The section hands over the labels the rows show; they are stored as the runtime pane
		// stores them.
		c.putExtra("displayServer", if (displayServer == "X++") "native" else "java")
		c.graphicsDriver = graphicsDriver
		c.graphicsDriverConfig = graphicsDriverConfig
		c.audioDriver = audioDriver
		c.setDXWrapper(wrapper)
		c.rendererPresentMode = rendererPresentMode
		c.rendererDriverId = rendererDriverId
		c.rendererFilterMode = rendererFilterMode
		c.setRendererSwapRB(rendererSwapRB)
		c.setDXWrapperConfig(wrapperConfig)
		// Any label other than "FEXCore", including "WOWBox64", is stored as "Box64".
		c.emulator = if (emulator == "FEXCore") "FEXCore" else "Box64"
		c.box64Version = box64Version
		c.box64Preset = box64Preset
		c.setFEXCoreVersion(fexcoreVersion)
		c.setFEXCorePreset(fexcorePreset)
		// One save after all the fields are set, rather than one per field.
		c.saveData()
		Toast.makeText(context, uiStr(R.string.ui_container_settings_saved), Toast.LENGTH_SHORT).show()
	}

	override fun onManageComponents() {
		// For a new container's draft, editing is null and the action does nothing.
		editing?.let { WindowsComponents.show(context, it) }
	}

	// A fresh MainScope is used for each install, and the onInstalled action is empty. The install
	// therefore selects no version; only the revision increase reloads the catalog.
	override fun onInstallComponent(type: String, version: String) =
		installRuntime(MainScope(), installing, context, revision, type, version) {}
}
