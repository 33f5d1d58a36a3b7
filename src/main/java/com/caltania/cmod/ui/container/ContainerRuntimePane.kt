/*
 * Downloads runtime builds listed in the settings catalog and lays out a container's runtime pane.
 * installRuntime marks its key in installing, downloads into a cache folder on the IO dispatcher
 * and renames that folder to the install directory. It then clears the mark and increments
 * revision, so every catalog keyed on revision loads again. ContainerRuntimePane builds the
 * display and renderer rows and the emulator section once per container from its stored values,
 * shares catalog, installing and revision with them, and draws each one in its own card.
 */
package com.caltania.cmod.ui.container

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.SettingsFragment
import com.caltania.cmod.container.Container
import com.caltania.cmod.contents.Downloader
import com.caltania.cmod.ui.settings.SettingsCard
import com.caltania.cmod.ui.settings.SettingsCatalog
import com.caltania.cmod.ui.uiStr
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads version of component ("FEXCore", "Box64", "WOWBox64") from the catalog into its
 * contents folder. "<component>:<version>" is in installing meanwhile; revision goes up after, so
 * the catalog is read again; onInstalled gets the version when it is installed.
 */
internal fun installRuntime(
    scope: CoroutineScope,
    installing: MutableState<Set<String>>,
    context: Context,
    revision: MutableState<Int>,
    component: String,
    version: String,
    onInstalled: (String) -> Unit,
) {
    // For example, component "Box64" and version "1.0" give the key "Box64:1.0".
    val key = "$component:$version"
    // The key is added before the launch so the UI shows the install as in progress at once. The
    // set is replaced rather than changed, which is what notifies Compose.
    installing.value += key
    scope.launch {
        val installed = withContext(Dispatchers.IO) {
            val catalog = SettingsCatalog.load(context)
            // Any component other than "FEXCore" or "WOWBox64" reads the Box64 list.
            val versions = when (component) { "FEXCore" -> catalog.fex; "WOWBox64" -> catalog.wow; else -> catalog.box }
            // A version the catalog does not list makes the result false, which leads to the
            // failure toast.
            val url = versions.firstOrNull { it.version == version }?.url ?: return@withContext false
            // The cache folder is wiped and recreated so files left from an earlier attempt are
            // not moved into the install directory.
            val part = File(context.cacheDir, "runtime-$component-$version").apply { deleteRecursively(); mkdirs() }
            // The parent is created so the rename below has a folder to move into.
            val dir = SettingsCatalog.installDir(context, component, version).apply { parentFile?.mkdirs() }
            // The file is named after the URL's last path segment. Because && short-circuits, no
            // rename happens after a failed download, and the result is true only when both steps
            // succeed.
            Downloader.downloadFile(url, File(part, url.substringAfterLast('/'))) && part.renameTo(dir)
        }
        // These steps run back on the scope's dispatcher after the IO block returns, on both
        // success and failure, so the in-progress mark is always cleared.
        installing.value -= key
        revision.value++
        if (installed) onInstalled(version)
        else Toast.makeText(context, uiStr(R.string.ui_unable_to_install_1_s, "$component $version"), Toast.LENGTH_LONG).show()
    }
}

/**
 * The runtime pane of a container: display and renderer rows, then the 32-bit emulator and its
 * versions and presets. Each change is saved to container at once.
 */
@Composable
internal fun ContainerRuntimePane(container: Container, arm64: Boolean, catalog: State<SettingsCatalog?>, installing: MutableState<Set<String>>, revision: MutableState<Int>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The default preferences supply the FEXCore and Box64 preset names for the section.
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // DisplayX takes precedence over the native flag; with neither flag set the label is "Vulkan".
    val renderer = if (container.useDisplayX) "DisplayX" else if (container.isRendererNative) "EGL" else "Vulkan"
    // The row states are seeded once per container, so values the container gets from elsewhere
    // are not read again until a different container is passed.
    val pane = remember(container) {
        ContainerDisplayRendererRows(
            mutableStateOf(if (container.getExtra("displayServer", "native") == "native") "X++" else "X11"), container,
            mutableStateOf(renderer), mutableStateOf(container.rendererFilterMode), mutableStateOf(container.surfaceFormat),
            mutableStateOf(container.isTrueDisplayX), mutableStateOf(container.isDisplayXPerformanceMode),
            mutableStateOf(container.isDisplayXPresentAtRefreshRate), mutableStateOf(container.displayXPresentMode),
            mutableStateOf(container.displayXDynamicRange), mutableStateOf(container.rendererPresentMode), catalog,
            mutableStateOf(container.rendererDriverId), mutableStateOf(container.isRendererSwapRB),
        )
    }
    val section = remember(container) {
        ContainerRuntimeSection(
            arm64, container, SettingsFragment.presetNames(prefs, "fexcore"), SettingsFragment.presetNames(prefs, "box64"),
            mutableStateOf(if (arm64 && container.emulator != "FEXCore") "WOWBox64" else container.emulator.ifEmpty { "FEXCore" }),
            catalog, scope, context, mutableStateOf(container.getFEXCoreVersion()), installing, revision,
            mutableStateOf(container.getFEXCorePreset()), mutableStateOf(container.box64Version), mutableStateOf(container.box64Preset),
        )
    }
    // Both objects are called as functions, each inside its own card.
    Column {
        SettingsCard { pane() }
        SettingsCard { section() }
    }
}
