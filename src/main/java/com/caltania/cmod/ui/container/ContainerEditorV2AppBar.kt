/*
 * Draws the container editor's top bar. The title shows the new-container label when no existing
 * container is being edited, and the name held in the editor state otherwise. The back arrow
 * passes clicks to the caller's onBack.
 */
package com.caltania.cmod.ui.container

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.caltania.cmod.R
import com.caltania.cmod.container.Container
import com.caltania.cmod.ui.uiStr

/**
 * The opt-in is needed because this Material 3 version marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContainerEditorV2AppBar(
	editing: Container?,
	state: ContainerEditorStateV2,
	onBack: () -> Unit,
) {
	// The title stays on one line and ends in an ellipsis, so a long container name never wraps
	// inside the bar.
	TopAppBar(
		title = {
			Text(
				text = if (editing == null) uiStr(R.string.ui_new_container) else state.name,
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
			)
		},
		navigationIcon = {
			IconButton(onClick = onBack) {
				// With a null contentDescription, the icon has no accessibility label of its own.
				Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
			}
		},
	)
}
