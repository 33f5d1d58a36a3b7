/*
 * Shows a container's Windows components: an entry button that opens the page, and the page
 * itself. The page loads the catalog once, derives installed state from preferences and undo
 * journals, and runs install, remove or remove-all on the IO dispatcher. All three operations
 * share busy state, so only one runs at a time, and each claims the container's edit gate and
 * releases it in finally. Three dialog states (message, removing, removingAll) layer confirmation
 * and result dialogs over the list.
 */
package com.caltania.cmod.components

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.container.Container
import com.caltania.cmod.core.ContainerSessionGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WindowsComponentsEntry(container: Container?) {
    val context = LocalContext.current
    TextButton(
        onClick = {
            if (container != null) WindowsComponents.show(context, container)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = container != null,
    ) {
        Text("Windows Components", modifier = Modifier.weight(1f))
        Text(if (container == null) "Save first" else "Manage")
    }
}

@Suppress("NAME_SHADOWING")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ComponentsPage(container: Container, close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalog = remember { mutableStateOf(emptyList<Component>()) }
    val installed = remember { mutableStateOf(emptySet<String>()) }
    val loading = remember { mutableStateOf(true) }
    // Holds the name of the running operation, or "Remove all"; null means idle and re-enables
    // buttons and Back.
    val busy = remember { mutableStateOf<String?>(null) }
    val stage = remember { mutableStateOf("") }
    val progress = remember { mutableFloatStateOf(0f) }
    val query = remember { mutableStateOf("") }
    // A non-null value opens the result dialog at the bottom of the page.
    val message = remember { mutableStateOf<String?>(null) }
    // The component awaiting remove confirmation; null when no confirmation is open.
    val removing = remember { mutableStateOf<Component?>(null) }
    val removingAll = remember { mutableStateOf(false) }
    // Component names that have undo journals in the container; this list alone decides whether
    // "Remove all" is enabled.
    val managed = remember { mutableStateOf<List<String>>(emptyList()) }
    val preferences = remember {
        context.getSharedPreferences("component_installs", Context.MODE_PRIVATE)
    }

    fun refreshInstalled() {
        val rootDir = container.rootDir
        // managed is assigned first because installed is built from its new value.
        managed.value = ComponentUndo.installedNames(rootDir)
        val recorded = preferences.getStringSet("c${container.id}", emptySet()).orEmpty().toSet()
        // Installed names merge the per-container preference set (key "c" + id) with the
        // undo-managed names minus their "_dll" suffix, e.g. recorded {"a"} and managed ["b_dll"]
        // give {"a", "b"}.
        installed.value = recorded + managed.value.map { it.removeSuffix("_dll") }
    }

    // State is read once before the catalog loads so the page reflects disk immediately, and again
    // afterwards in case preferences changed during the network load.
    LaunchedEffect(Unit) {
        refreshInstalled()
        catalog.value = withContext(Dispatchers.IO) { ComponentCatalog.load() }
        refreshInstalled()
        loading.value = false
        // An empty catalog is treated as a load failure; the page stays usable but lists nothing.
        if (catalog.value.isEmpty()) {
            message.value = "Could not load the component catalog. Check your connection and reopen this page."
        }
    }
    // Back navigation is ignored while an operation runs, matching the disabled back icon.
    BackHandler {
        if (busy.value == null) close()
    }
    fun operate(component: Component, remove: Boolean) {
        // busy is set synchronously before launching, so a second tap in the same frame returns
        // here instead of starting a parallel operation.
        if (busy.value != null) return
        // The edit gate is claimed here and released only in the finally block below, so every
        // path that passes this check ends with edited(), even when the operation throws.
        if (!ContainerSessionGate.edit(container.id)) {
            message.value = "Close this container's Wine session before changing components."
            return
        }
        // The component's name marks the page busy until the finally block clears it.
        busy.value = component.name
        progress.floatValue = 0f
        stage.value = if (remove) "Restoring files and registry" else "Preparing installation"
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // remove chooses between undoing the journal and installing; the returned
                    // string becomes the message.
                    operateResult(
                        remove,
                        container,
                        component,
                        preferences,
                        context,
                        catalog,
                        installed,
                        scope,
                        progress,
                        stage,
                    )
                }
                message.value = result
            } catch (e: Exception) {
                message.value = e.message ?: "Component operation failed"
            } finally {
                // Releases the gate claimed above, then re-reads disk state before clearing busy.
                ContainerSessionGate.edited(container.id)
                refreshInstalled()
                busy.value = null
            }
        }
    }

    // Follows the same one-at-a-time and edit-gate pattern as operate, across every journaled
    // component.
    fun removeAll() {
        if (busy.value != null) return
        if (!ContainerSessionGate.edit(container.id)) {
            message.value = "Close this container's Wine session before changing components."
            return
        }
        busy.value = "Remove all"
        progress.floatValue = 0f
        stage.value = "Restoring files and registry"
        scope.launch {
            try {
                val messages =
                    withContext(Dispatchers.IO) {
                        // The journals' revert notes (ComponentsPageRemoveAllNotes.kt).
                        removeAllNotes(container, preferences, scope, progress)
                    }
                // An empty message list means every removal succeeded; otherwise each returned
                // line is shown.
                message.value =
                    if (messages.isEmpty()) {
                        "Components removed. Original files and registry restored."
                    } else {
                        // Each failed removal contributes one line.
                        messages.joinToString("\n")
                    }
            } catch (e: Exception) {
                message.value = e.message ?: "Component removal failed"
            } finally {
                ContainerSessionGate.edited(container.id)
                refreshInstalled()
                busy.value = null
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Components") },
                navigationIcon = {
                    IconButton(
                        onClick = close,
                        enabled = busy.value == null,
                    ) {
                        // The back arrow is disabled while busy, so Back and the icon agree.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                        )
                    }
                },
                actions = {
                    TextButton(
                        onClick = { removingAll.value = true },
                        enabled = busy.value == null && managed.value.isNotEmpty(),
                    ) { Text("Remove all") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Changes here affect every game in the container, so the page says so.
            Text(
                "${container.name} · shared by all games in this container",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search") },
                singleLine = true,
            )
            // Stage text and progress appear only while an operation runs.
            if (busy.value != null) {
                Text(stage.value, style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator(
                    progress = { progress.floatValue },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The spinner shows above the list while the catalog loads.
            if (loading.value) {
                CircularProgressIndicator()
            }
            // Installed entries come first because true sorts above false, then by name. For
            // example, a, b and c with b installed list as b, a, c.
            val filtered =
                catalog.value.filter {
                    // Entries ending in "_dll" are hidden from the list; the search is
                    // case-insensitive over name or description, and an empty query matches
                    // everything.
                    !it.name.endsWith("_dll") &&
                        (
                            it.name.contains(query.value, true) ||
                                it.description.contains(query.value, true)
                        )
                }.sortedWith(compareByDescending<Component> { it.name in installed.value }.thenBy { it.name })
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Component names serve as list keys and must be unique within the catalog.
                items(filtered, key = { it.name }) { component ->
                    val isInstalled =
                        component.name in installed.value ||
                            component.name.removeSuffix("_dll") in managed.value
                    // The row's label and button both follow isInstalled, switching between the
                    // remove confirmation and a direct install.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            Modifier
                                .weight(1f)
                                .padding(vertical = 6.dp),
                        ) {
                            Text(component.name, fontWeight = FontWeight.Medium)
                            Text(
                                component.description.ifBlank { "No description provided." },
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                if (isInstalled) "Installed" else "Available",
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Every row's button is disabled while any operation runs.
                        TextButton(
                            enabled = busy.value == null,
                            onClick = {
                                if (isInstalled) {
                                    // Removal goes through a confirmation dialog; install starts
                                    // immediately.
                                    removing.value = component
                                } else {
                                    operate(component, false)
                                }
                            },
                        ) {
                            Text(if (isInstalled) "Remove" else "Install")
                        }
                    }
                }
            }
        }
    }

    // OK and outside dismissal both clear the message, which closes the dialog.
    message.value?.let { text ->
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = { TextButton({ message.value = null }) { Text("OK") } },
            title = { Text("Component") },
            text = { Text(text) },
        )
    }

    // Remove runs only after this confirmation; Cancel or dismissal just clears removing.
    removing.value?.let { component ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton({
                    // The dialog is cleared before operating so it closes even when operate
                    // refuses because of the busy or session check.
                    removing.value = null
                    operate(component, true)
                }) { Text("Remove") }
            },
            dismissButton = { TextButton({ removing.value = null }) { Text("Cancel") } },
            title = { Text("Remove ${component.name}?") },
            text = {
                Text(
                    "Restore the files and registry recorded for this component in " +
                        "${container.name}. Every game in this container is affected.",
                )
            },
        )
    }
    // Remove all is confirmed here before removeAll runs.
    if (removingAll.value) {
        AlertDialog(
            onDismissRequest = { removingAll.value = false },
            confirmButton = {
                TextButton({
                    // Closing the dialog first lets the message dialog from removeAll appear on
                    // its own.
                    removingAll.value = false
                    removeAll()
                }) { Text("Remove all") }
            },
            dismissButton = { TextButton({ removingAll.value = false }) { Text("Cancel") } },
            title = { Text("Remove all components?") },
            text = {
                Text(
                    "Remove the components installed by this manager in " +
                        "${container.name} and restore their recorded files and " +
                        "registry. All games in this container are affected.",
                )
            },
        )
    }
}
