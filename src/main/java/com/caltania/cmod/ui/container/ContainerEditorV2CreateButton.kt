/*
 * Renders the full-width button that starts container creation. On click it hands the editor
 * state, the optional context and managers, the shared creating flag, the arm64 choice and
 * onCreated to createContainer. The same creating flag disables the button and switches its label
 * to the in-progress text.
 */
package com.caltania.cmod.ui.container

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.contents.ContentsManager
import com.caltania.cmod.ui.uiStr

/**
 * context, contents and manager may each be null and are passed on to createContainer as received.
 */
@Composable
internal fun ContainerEditorV2CreateButton(
	state: ContainerEditorStateV2,
	context: Context?,
	contents: ContentsManager?,
	manager: ContainerManager?,
	creating: MutableState<Boolean>,
	arm64: Boolean,
	onCreated: () -> Unit,
) {
	// Creation needs a runtime and is blocked while one is already in progress.
	val enabled = state.runtime.isNotBlank() && !creating.value
	// While disabled the button ignores clicks, so a blank runtime or a creation still in progress
	// never starts another createContainer call.
	Button(onClick = { createContainer(state, context, contents, manager, creating, arm64, onCreated) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp).height(50.dp), enabled = enabled, shape = RoundedCornerShape(12.dp)) {
		Text(if (creating.value) uiStr(R.string.ui_creating) else uiStr(R.string.ui_create_container), fontWeight = FontWeight.SemiBold)
	}
}
