/*
 * Handles an Install or Reinstall tap on a component card, following the same busy, gate and
 * refresh sequence as the components page. It returns early if an operation is running or the
 * container's edit gate is refused. Otherwise it marks the component busy and runs operateResult
 * on the IO dispatcher, and the finally block always releases the gate, re-reads installed state
 * and clears busy.
 */
package com.caltania.cmod.components

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.caltania.cmod.container.Container
import com.caltania.cmod.core.ContainerSessionGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Install or Reinstall on a component card: the install of [operateResult] under the container's
 * edit gate, one operation at a time (busy); afterwards installed and managed are read again.
 */
internal fun componentInstallClick(
    component: Component,
    container: Container,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    message: MutableState<String>,
    progress: MutableFloatState,
    stage: MutableState<String>,
    preferences: SharedPreferences,
    context: Context,
    catalog: MutableState<List<Component>>,
    installed: MutableState<Set<String>>,
    managed: MutableState<List<String>>,
) {
    // A non-null busy means another operation holds the page.
    if (busy.value != null) return
    // Once claimed, the gate is released only by edited() in the finally block, which every
    // launched path reaches.
    if (!ContainerSessionGate.edit(container.id)) {
        message.value = "Close this container's Wine session before changing components."
        return
    }
    busy.value = component.name
    progress.floatValue = 0f
    stage.value = "Preparing installation"
    scope.launch {
        try {
            message.value = withContext(Dispatchers.IO) {
                // false selects install; the returned string becomes the shown message.
                operateResult(false, container, component, preferences, context, catalog, installed, scope, progress, stage)
            }
        } catch (e: Exception) {
            message.value = e.message ?: "Component operation failed"
        } finally {
            ContainerSessionGate.edited(container.id)
            managed.value = ComponentUndo.installedNames(container.rootDir)
            // Merges the preference set under "c" + id with the journal names minus "_dll", so
            // {"a"} and ["b_dll"] give {"a", "b"}.
            installed.value = preferences.getStringSet("c${container.id}", emptySet()).orEmpty() + managed.value.map { it.removeSuffix("_dll") }
            busy.value = null
        }
    }
}
