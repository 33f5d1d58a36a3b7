/*
 * Installs or removes one component for a container and keeps that container's set of installed
 * names in shared preferences current. Removal checks for dependents, reverts the component's undo
 * journals and then drops its names from the set. Installation runs the offline installer, posts
 * progress and stage text through the scope, and then adds the name. Failures throw through
 * error(), and success returns a message.
 */
package com.caltania.cmod.components

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.caltania.cmod.container.Container
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun operateResult(
    remove: Boolean,
    container: Container,
    component: Component,
    prefs: SharedPreferences,
    context: Context,
    catalog: MutableState<List<Component>>,
    installed: MutableState<Set<String>>,
    scope: CoroutineScope,
    progress: MutableFloatState,
    stage: MutableState<String>,
): String {
    val key = "c${container.id}"
    return if (remove) {
        // Removal is blocked while any catalog entry still marked installed lists this component
        // as a dependency; for example, installed B depending on A stops the removal of A.
        val blocked = catalog.value.filter { it.name in installed.value && component.name in it.dependencies }.map { it.name }
        if (blocked.isNotEmpty()) error("Required by: ${blocked.joinToString()}. Remove these first.")
        val journals = ComponentUndo.journalsFor(container.rootDir, component.name)
        if (journals.isEmpty()) error("No restore history. Reinstall this component once before removing it.")
        val actions = journals.flatMap { ComponentUndo.revert(container.rootDir, it) }
        // Both the plain name and its "_dll" entry are dropped, and commit() writes synchronously
        // before the message is returned.
        prefs.edit().putStringSet(
            key,
            prefs.getStringSet(key, emptySet()).orEmpty() - setOf(component.name, "${component.name}_dll")
        ).commit()
        actions.ifEmpty { listOf("Component removed. Original files and registry restored.") }.joinToString("\n")
    } else {
        // Progress is clamped to 0..1, and both state writes are launched on the scope rather than
        // applied inside the installer callbacks.
        val error = OfflineComponentInstaller.install(context, container, component, onProgress = { value -> scope.launch { progress.floatValue = value.coerceIn(0f, 1f) } }) { text -> scope.launch { stage.value = text } }
        if (error != null) error(error)
        prefs.edit().putStringSet(key, prefs.getStringSet(key, emptySet()).orEmpty() + component.name).commit()
        "Component installed. Applies to every game in this container."
    }
}
