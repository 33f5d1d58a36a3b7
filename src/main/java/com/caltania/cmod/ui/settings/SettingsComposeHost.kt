package com.caltania.cmod.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.ui.theme.CaltaniaThemeManager
import com.caltania.cmod.ui.theme.CaltaniaThemeType

/** What the settings screen shows; the host builds it from the saved preferences. */
data class SettingsModel(
    val autoDownloadGameArtwork: Boolean,
    val gameSavesAllShortcuts: Boolean,
    val cursorSpeedPercent: Int,
    val useDri3: Boolean,
    val xrSupported: Boolean,
    val useXr: Boolean,
    val cursorLock: Boolean,
    val xInput: Boolean,
    val fileProvider: Boolean,
    val openInBrowser: Boolean,
    val shareClipboard: Boolean,
    val pauseWine: Boolean,
    val highRefreshRate: Boolean,
    val removeLoadingBar: Boolean,
    val caltaniaPath: String,
    val shortcutPath: String,
    val contentsUrl: String,
    val box64Presets: Map<String, String>,
    val selectedBox64Preset: String,
    val fexPresets: Map<String, String>,
    val selectedFexPreset: String,
    val appLanguage: String,
    val soundFonts: List<String>,
    val wineDebug: Boolean,
    val wineDebugChannels: String,
)

@Composable
fun SettingsScreen(model: SettingsModel, callbacks: SettingsCallbacks, activity: MainActivity?) {
    val context = LocalContext.current
    // StorageActivity sets no result; the launcher is what StorageNavigationItem opens it through.
    val storageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item { with(ArtworkGroupItem(model, callbacks)) { Content() } }
        item { with(GeneralGroupItem(model, callbacks)) { Content() } }
        item { with(InputGroupItem(model, callbacks)) { Content() } }
        item { ToggleGroupItem(model, callbacks) }
        item { GroupCard { with(SettingsComponentsNavigationItem(callbacks)) { Content() } } }
        item { GroupCard { ReinstallImageFsItem(callbacks) } }
        item { GroupCard { with(SettingsFileManagerNavigationItem(activity)) { Content() } } }
        item { GroupCard { StorageNavigationItem(storageLauncher, context) } }
        item { GroupCard { StoresNavigationItem(context) } }
        item { GroupCard { SettingsPresetsContent(model, callbacks).Content() } }
        item { GroupCard { with(CaltaniaPathItem(model, callbacks)) { Content() } } }
        item { GroupCard { with(ShortcutPathItem(model, callbacks)) { Content() } } }
        item { ContentsUrlItem(model, callbacks) }
        item { GroupCard { with(SettingsLabsNavigationItem(context)) { Content() } } }
        item { GroupCard { with(SettingsUpdatesNavigationItem(activity)) { Content() } } }
        item { GroupCard { with(SettingsAboutNavigationItem(activity)) { Content() } } }
    }
}

/** App language, theme, MIDI sound fonts and Wine debug output. */
@Composable
fun GeneralGroupContent(model: SettingsModel, callbacks: SettingsCallbacks) {
    val context = LocalContext.current
    var language by remember { mutableStateOf(model.appLanguage) }
    SettingMappedChoice(
        stringResource(R.string.app_language),
        language,
        mapOf(
            "" to stringResource(R.string.app_language_system),
            "en" to stringResource(R.string.app_language_english),
            "pt-BR" to stringResource(R.string.app_language_pt_br),
        ),
    ) {
        AppLanguageSettings.select(it)
        language = it
    }
    GroupDivider()
    SettingMappedChoice(
        stringResource(R.string.ui_theme_color),
        CaltaniaThemeManager.currentTheme().id,
        CaltaniaThemeType.entries.associate { it.id to it.displayName },
    ) { CaltaniaThemeManager.setTheme(context, CaltaniaThemeType.fromId(it)) }
    GroupDivider()
    NavigationRow(Icons.Outlined.LibraryMusic, stringResource(R.string.midi_sound_font), model.soundFonts.joinToString().ifEmpty { null }, callbacks::onInstallSoundFont)
    model.soundFonts.forEach { name ->
        Row(Modifier.fillMaxWidth().padding(start = 52.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            IconButton({ callbacks.onRemoveSoundFont(name) }) { Icon(Icons.Outlined.Delete, stringResource(R.string.remove)) }
        }
    }
    GroupDivider()
    ToggleRow(stringResource(R.string.enable_wine_debug), model.wineDebug) { callbacks.onBooleanChanged("enable_wine_debug", it) }
    if (model.wineDebug) {
        OutlinedTextField(
            model.wineDebugChannels, callbacks::onWineDebugChannelsChanged,
            Modifier.fillMaxWidth().padding(12.dp),
            label = { Text(stringResource(R.string.ui_wine_debug_channels)) },
            singleLine = true,
        )
    }
}

/** A preset choice with its edit, duplicate and remove actions, reported as (kind, id, action). */
@Composable
fun PresetChoiceRow(
    icon: ImageVector,
    title: String,
    presets: Map<String, String>,
    selected: String,
    kind: String,
    onSelect: (String) -> Unit,
    onAction: (String, String, String) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Box(Modifier.weight(1f)) { SettingMappedChoice(title, selected, presets, onSelect) }
        IconButton({ onAction(kind, selected, "edit") }) { Icon(Icons.Outlined.Edit, stringResource(R.string.edit)) }
        IconButton({ onAction(kind, selected, "duplicate") }) { Icon(Icons.Outlined.ContentCopy, stringResource(R.string.duplicate)) }
        IconButton({ onAction(kind, selected, "remove") }) { Icon(Icons.Outlined.Delete, stringResource(R.string.remove)) }
    }
}
