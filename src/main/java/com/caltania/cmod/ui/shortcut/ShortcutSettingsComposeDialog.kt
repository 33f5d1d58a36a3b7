package com.caltania.cmod.ui.shortcut

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import com.caltania.cmod.R
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.container.ShortcutPresetManager
import com.caltania.cmod.ui.bindOverlayOwners
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.launch

/**
 * The shortcut's settings, over the whole screen: a category list (General, the preset groups of
 * ShortcutPresetManager, Saves) beside the category's fields, and the Presets menu (import a
 * preset file, export one, copy another shortcut's settings). Back saves and closes.
 */
object ShortcutSettingsComposeDialog {
    private const val VIEW_TAG = "shortcut_settings_dialog"

    @JvmStatic
    fun show(fragment: Fragment, shortcut: Shortcut) {
        val activity = fragment.requireActivity()
        val root = activity.findViewById<ViewGroup>(Window.ID_ANDROID_CONTENT)
        if (root.findViewWithTag<View>(VIEW_TAG) != null) return
        val view = ComposeView(activity)
        view.bindOverlayOwners(activity)
        view.tag = VIEW_TAG
        val close = { root.removeView(view) }
        view.setContent { WinZTheme { ShortcutSettings(ShortcutEditorStateV2(shortcut), fragment, close) } }
        root.addView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
}

@Composable
private fun ShortcutSettings(state: ShortcutEditorStateV2, fragment: Fragment, close: () -> Unit) {
    val context = LocalContext.current
    val shortcut = state.shortcut
    val presetsMenu = remember { mutableStateOf(false) }
    val copyDialog = remember { mutableStateOf(false) }
    val importDialog = remember { mutableStateOf<Map<String, String>?>(null) }
    val presetGroups = remember { mutableStateOf(ShortcutPresetManager.allGroups().toList()) }
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching { ShortcutPresetManager.read(context, uri) }
            .onSuccess { importDialog.value = it; presetGroups.value = ShortcutPresetManager.allGroups().toList() }
            .onFailure { toast(uiStr(R.string.ui_preset_import_failed, it.message.orEmpty())) }
    }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/x-desktop")) { uri ->
        if (uri != null) runCatching { ShortcutPresetManager.writeSettings(context, uri, shortcut) }
            .onSuccess { toast(uiStr(R.string.ui_preset_settings_exported)) }
            .onFailure { toast(uiStr(R.string.ui_preset_unable_to_open_file)) }
    }
    BackHandler { state.save(); close() }

    val general = uiStr(R.string.general)
    val saves = uiStr(R.string.ui_saves)
    val categories = listOf(ShortcutCategoryItemV2(general, Icons.Outlined.Info)) +
        ShortcutPresetManager.GROUPS.map { ShortcutCategoryItemV2(it, Icons.Outlined.Settings) } +
        ShortcutCategoryItemV2(saves, Icons.Outlined.Folder)
    val category = remember { mutableStateOf(general) }

    Scaffold(topBar = { ShortcutTopBarContent(state, shortcut, fragment, close, presetsMenu, importLauncher, exportLauncher, copyDialog)() }) { padding ->
        Row(Modifier.fillMaxSize().padding(padding)) {
            Column(Modifier.width(170.dp).fillMaxHeight()) { CategoryList(categories, category)() }
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val group = ShortcutPresetManager.GROUPS.indexOf(category.value)
                when {
                    category.value == saves -> SavesPage(state)
                    group >= 0 -> ShortcutPresetManager.KEYS[group].forEach { key -> SettingField(state, key, key) }
                    else -> SettingField(state, "execArgs", uiStr(R.string.exec_arguments))
                }
            }
        }
    }

    if (copyDialog.value) {
        val others = remember { ContainerManager(context).loadShortcuts().filter { it.file != shortcut.file } }
        AlertDialog(
            onDismissRequest = { copyDialog.value = false },
            title = { Text(uiStr(R.string.ui_preset_import_shortcut)) },
            text = {
                if (others.isEmpty()) Text(uiStr(R.string.ui_preset_no_other_games))
                LazyColumn {
                    items(others.size, contentType = ItemContentTypeLookup(NullContentType(), others)) { index ->
                        ShortcutItemContent(others, index, importDialog, presetGroups, copyDialog)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { copyDialog.value = false }) { Text(uiStr(R.string.common_ui_cancel)) } },
        )
    }

    importDialog.value?.let { values ->
        AlertDialog(
            onDismissRequest = { importDialog.value = null },
            title = { Text(uiStr(R.string.ui_preset_presets)) },
            text = {
                Column {
                    ShortcutPresetManager.GROUPS.forEachIndexed { index, label ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = presetGroups.value[index],
                                onCheckedChange = { checked -> presetGroups.value = presetGroups.value.toMutableList().also { it[index] = checked } },
                            )
                            Text(label)
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    ShortcutPresetManager.apply(shortcut, values, presetGroups.value.toBooleanArray())
                    state.reload()
                    importDialog.value = null
                    toast(uiStr(R.string.ui_preset_settings_applied))
                }) { Text(uiStr(R.string.ui_apply)) }
            },
            dismissButton = { TextButton(onClick = { importDialog.value = null }) { Text(uiStr(R.string.common_ui_cancel)) } },
        )
    }
}

@Composable
private fun SettingField(state: ShortcutEditorStateV2, key: String, label: String) {
    OutlinedTextField(
        value = state.value(key),
        onValueChange = { state.set(key, it) },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The saves tab: the save folders found, back up (the whole Wine profile without one), restore. */
@Composable
private fun SavesPage(state: ShortcutEditorStateV2) {
    val scope = rememberCoroutineScope()
    val roots = remember { mutableStateOf(emptyList<String>()) }
    val message = remember { mutableStateOf("") }
    val refreshKey = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { reloadSaveRoots(state, roots, message, refreshKey, busy) }
    fun run(work: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        scope.launch { work() }
    }
    roots.value.forEach { Text("\u2022 $it", style = MaterialTheme.typography.bodySmall) }
    if (message.value.isNotEmpty()) Text(message.value, style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(enabled = !busy.value, onClick = { run { backupGameSaves(state, message, refreshKey, busy) } }) { Text(uiStr(R.string.ui_backup)) }
        OutlinedButton(enabled = !busy.value, onClick = { run { restoreGameSaves(state, message, refreshKey, busy) } }) { Text(uiStr(R.string.ui_restore_latest)) }
        OutlinedButton(enabled = !busy.value, onClick = { run { reloadSaveRoots(state, roots, message, refreshKey, busy) } }) { Text(uiStr(R.string.ui_rescan_save_locations)) }
    }
}
