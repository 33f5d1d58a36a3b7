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
import androidx.compose.runtime.Composable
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

private val screenSizes = listOf("800x600", "1024x768", "1280x720", "1280x800", "1600x900", "1920x1080")

/** A category entry of the editor's side list; the selected one is highlighted. */
@Composable
internal fun ContainerNavItemV2(label: String, selected: Boolean, onClick: () -> Unit) {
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
 * category's settings; a new container gets the Create button.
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
	val categories = listOf(uiStr(R.string.general), uiStr(R.string.ui_runtime))
	val category = remember { mutableStateOf(categories[0]) }
	val creating = remember { mutableStateOf(false) }
	Scaffold(topBar = { ContainerEditorV2AppBar(editing, state, onBack) }) { padding ->
		Row(Modifier.fillMaxSize().padding(padding)) {
			LazyColumn(Modifier.width(180.dp).fillMaxHeight()) {
				ContainerEditorV2CategoryItems(categories, category)
			}
			Column(Modifier.weight(1f).fillMaxHeight()) {
				Column(
					Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
					verticalArrangement = Arrangement.spacedBy(12.dp),
				) {
					if (category.value == categories[0]) {
						OutlinedTextField(state.name, { state.name = it }, label = { Text(uiStr(R.string.name)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
						Text(uiStr(R.string.screen_size), style = MaterialTheme.typography.labelLarge)
						FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
							for (size in screenSizes) FilterChip(state.screenSize == size, { state.screenSize = size }, { Text(size) })
						}
					} else {
						Text(uiStr(R.string.wine_version), style = MaterialTheme.typography.labelLarge)
						FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
							for (runtime in runtimes) FilterChip(state.runtime == runtime, { state.runtime = runtime }, { Text(runtime) })
						}
					}
				}
				if (editing == null) {
					ContainerEditorV2CreateButton(state, context, ContentsManager(context), manager, creating, Build.SUPPORTED_ABIS.firstOrNull() == "arm64-v8a", onCreated)
				}
			}
		}
	}
}
