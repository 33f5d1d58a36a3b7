/*
 * Renders one component as a card showing its name, a description cut to two lines, a status label
 * and action buttons. The constructor takes the component's flags and the shared Compose states.
 * Content only reads these states or passes them on; its one direct write is to removing when
 * Remove is tapped. The install path hands every state and dependency to componentInstallClick.
 */
package com.caltania.cmod.components

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.container.Container
import kotlinx.coroutines.CoroutineScope

/**
 * have and supported arrive precomputed from the caller, and the card never rechecks them.
 */
internal class ComponentCardContent(
    private val component: Component,
    private val have: Boolean,
    private val supported: Boolean,
    private val container: Container,
    private val scope: CoroutineScope,
    private val preferences: SharedPreferences,
    private val context: Context,
    private val removing: MutableState<Component?>,
    private val busy: MutableState<String?>,
    private val message: MutableState<String>,
    private val progress: MutableFloatState,
    private val stage: MutableState<String>,
    private val catalog: MutableState<List<Component>>,
    private val installed: MutableState<Set<String>>,
    private val managed: MutableState<List<String>>,
) {
    @Composable
    fun Content() {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Text(
                text = component.name,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = component.description,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = when {
                        have -> "Installed"
                        supported -> "Installs without Wine"
                        else -> "Requires a Wine installer"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.weight(1f),
                )
                // Remove shows only for installed components and just stores this component in
                // removing; both buttons stay disabled while busy holds any value.
                if (have) {
                    TextButton(
                        onClick = { removing.value = component },
                        enabled = busy.value == null,
                    ) { Text("Remove") }
                }
                // The label switches between Install and Reinstall on have, but enabling depends
                // on supported: an installed, unsupported component gets an enabled Remove and a
                // disabled Reinstall.
                TextButton(
                    onClick = {
                        componentInstallClick(component, container, scope, busy, message, progress, stage,
                            preferences, context, catalog, installed, managed)
                    },
                    enabled = supported && busy.value == null,
                ) { if (have) Text("Reinstall") else Text("Install") }
            }
        }
    }

}
