/*
 * Keeps the Settings tab in sync with the default SharedPreferences. load reads every key into a
 * SettingsModel held in Compose state. Each change callback writes through save, which applies the
 * edit and reloads the whole model so the screen recomposes. Folder choices go through the
 * document-tree picker, take a persistable permission and store the tree URI, which pathOf turns
 * back into a file path for display. Sound fonts are copied into the app's files directory, and
 * the image root is rebuilt on a worker thread. Box64 and FEX presets join a built-in table with
 * custom presets kept as JSON under "<kind>_custom_presets".
 */
package com.caltania.cmod

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.caltania.cmod.core.FileUtils
import com.caltania.cmod.core.TarCompressorUtils
import com.caltania.cmod.ui.onboarding.OnboardingFragment
import com.caltania.cmod.ui.settings.PresetEditorComposeDialog
import com.caltania.cmod.ui.settings.PresetEditorVariable
import com.caltania.cmod.ui.settings.SettingsCallbacks
import com.caltania.cmod.ui.settings.SettingsModel
import com.caltania.cmod.ui.settings.SettingsScreen
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.xenvironment.ImageFs
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

/** The Settings tab: hosts [SettingsScreen] and saves each change to the default preferences. */
class SettingsFragment : Fragment(), SettingsCallbacks {
    /**
     * Lazy, so requireContext is not called before the fragment is attached.
     */
    private val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }
    /**
     * Compose state: assigning a new model recomposes SettingsScreen; it is null only until
     * onCreateView loads it.
     */
    private var model by mutableStateOf<SettingsModel?>(null)

    /**
     * A cancelled picker gives null and changes nothing.
     */
    private val caltaniaPathPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { savePathUri("caltania_path_uri", it) }
    }
    private val shortcutPathPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { savePathUri("shortcut_export_path_uri", it) }
    }
    private val soundFontPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::installSoundFont)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        model = load()
        return ComposeView(requireContext()).apply {
            // Ties the composition's disposal to the fragment's view lifecycle rather than to the
            // fragment itself.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // If the activity is missing or is not a MainActivity, SettingsScreen gets null for
            // it.
            setContent { WinZTheme { model?.let { SettingsScreen(it, this@SettingsFragment, activity as? MainActivity) } } }
        }
    }

    private fun load(): SettingsModel {
        val context = requireContext()
        // Every key is read fresh; defaults apply to keys never written, e.g. cursor speed 100 and
        // artwork download on. Both paths fall back to the default folder and its Shortcuts
        // subfolder until a tree is chosen.
        return SettingsModel(
            autoDownloadGameArtwork = prefs.getBoolean("auto_download_game_artwork", true),
            gameSavesAllShortcuts = prefs.getBoolean("game_saves_all_shortcuts", false),
            cursorSpeedPercent = prefs.getInt("cursor_speed", 100),
            useDri3 = prefs.getBoolean("use_dri3", true),
            xrSupported = context.packageManager.hasSystemFeature(PackageManager.FEATURE_VR_HEADTRACKING),
            useXr = prefs.getBoolean("use_xr", false),
            cursorLock = prefs.getBoolean("cursor_lock", false),
            xInput = prefs.getBoolean("xinput_toggle", false),
            fileProvider = prefs.getBoolean("enable_file_provider", true),
            openInBrowser = prefs.getBoolean("open_with_android_browser", false),
            shareClipboard = prefs.getBoolean("share_android_clipboard", false),
            pauseWine = prefs.getBoolean("pause_resume_wine", false),
            highRefreshRate = prefs.getBoolean("high_refresh_rate_mode", false),
            removeLoadingBar = prefs.getBoolean("remove_loading_bar_when_booting_games", false),
            caltaniaPath = pathOf("caltania_path_uri") ?: DEFAULT_CALTANIA_PATH,
            shortcutPath = pathOf("shortcut_export_path_uri") ?: "$DEFAULT_CALTANIA_PATH/Shortcuts",
            contentsUrl = prefs.getString("downloadable_contents_url", "").orEmpty(),
            box64Presets = presetNames("box64"),
            selectedBox64Preset = selectedPreset("box64"),
            fexPresets = presetNames("fexcore"),
            selectedFexPreset = selectedPreset("fexcore"),
            appLanguage = AppCompatDelegate.getApplicationLocales().toLanguageTags(),
            soundFonts = soundFontDir().list()?.sorted().orEmpty(),
            wineDebug = prefs.getBoolean("enable_wine_debug", false),
            wineDebugChannels = prefs.getString("wine_debug_channels", "").orEmpty(),
        )
    }

    private fun save(edit: SharedPreferences.Editor.() -> Unit) {
        // apply writes to disk in the background, but SharedPreferences updates its in-memory
        // values at once, so the load below already sees the new value.
        prefs.edit().apply(edit).apply()
        model = load()
    }

    override fun onBooleanChanged(key: String, value: Boolean) = save { putBoolean(key, value) }

    override fun onCursorSpeedChanged(percent: Int) = save { putInt("cursor_speed", percent) }

    override fun onContentsUrlChanged(value: String) = save { putString("downloadable_contents_url", value) }

    override fun onWineDebugChannelsChanged(value: String) = save { putString("wine_debug_channels", value) }

    override fun onChooseCaltaniaPath() = caltaniaPathPicker.launch(null)

    override fun onChooseShortcutPath() = shortcutPathPicker.launch(null)

    private fun savePathUri(key: String, uri: Uri) {
        // The persistable grant keeps access to the chosen tree after the app restarts.
        requireContext().contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        save { putString(key, uri.toString()) }
    }

    /** The folder of a saved tree URI on primary storage, e.g. "primary:Games" → /storage/emulated/0/Games. */
    private fun pathOf(key: String): String? {
        // No saved URI gives null, and load then shows the default path.
        val uri = prefs.getString(key, null)?.let(Uri::parse) ?: return null
        val id = DocumentsContract.getTreeDocumentId(uri)
        // A tree document id has the form "<volume>:<relative path>"; "primary" maps to the
        // external storage directory, and any other volume maps to /storage/<volume>, e.g.
        // "ABCD-1234:Games" gives /storage/ABCD-1234/Games.
        val root = if (id.startsWith("primary:")) Environment.getExternalStorageDirectory().path else "/storage/" + id.substringBefore(':')
        return File(root, id.substringAfter(':')).path
    }

    /** The runtime-versions list in manager mode, over this tab; Back returns here. */
    override fun onOpenComponents() {
        // Added to the back stack, so Back pops it; MainActivity's showDestination also pops it
        // when another tab is chosen.
        parentFragmentManager.beginTransaction().replace(R.id.FLFragmentContainer, OnboardingFragment.newInstance(true)).addToBackStack(null).commit()
    }

    /** Makes the image's root again from the bundled archive on a worker thread, then shows how it went. */
    override fun onReinstallImageFs() {
        // The application context outlives the fragment, so the toast can still be shown if the
        // tab is closed during the work.
        val context = requireContext().applicationContext
        thread {
            val root = ImageFs.find(context).rootDir
            // && skips the extraction when the delete fails, and either failure leads to the
            // failure toast.
            val done = FileUtils.delete(root) && TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, context, "imagefs.tzst", root)
            // Toasts must be shown on the main thread, so the result is posted to the main looper.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, if (done) R.string.ui_imagefs_reinstalled else R.string.ui_installation_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only installSoundFont creates this directory; while it is missing, list() returns null and
     * load shows no fonts.
     */
    private fun soundFontDir() = File(requireContext().filesDir, "soundfonts")

    override fun onInstallSoundFont() = soundFontPicker.launch(arrayOf("audio/x-soundfont", "application/octet-stream", "*/*"))

    private fun installSoundFont(uri: Uri) {
        val context = requireContext()
        // The name comes from the provider's display name; if the query returns nothing, the last
        // path segment is used.
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
        // Only names ending in .sf2, in any case, are copied, and an existing file of the same
        // name is overwritten. Any exception, including the one from a null stream, counts as a
        // failure.
        val installed = name.endsWith(".sf2", true) && runCatching {
            soundFontDir().mkdirs()
            context.contentResolver.openInputStream(uri)!!.use { input -> File(soundFontDir(), name).outputStream().use { input.copyTo(it) } }
        }.isSuccess
        if (!installed) Toast.makeText(context, R.string.unable_to_install_soundfont, Toast.LENGTH_SHORT).show()
        // The model is reloaded whether or not the install succeeded.
        model = load()
    }

    override fun onRemoveSoundFont(name: String) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.do_you_want_to_remove_this_sound_font)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                File(soundFontDir(), name).delete()
                // The list is reloaded even if the delete failed.
                model = load()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onBox64PresetSelected(id: String) = save { putString("box64_preset", id) }

    override fun onFexPresetSelected(id: String) = save { putString("fexcore_preset", id) }

    private fun selectedPreset(kind: String) =
        prefs.getString("${kind}_preset", null)?.takeIf { it in presetNames(kind) } ?: BUILT_IN_PRESETS.getValue(kind).keys.first()

    /**
     * A missing key parses as an empty JSON object.
     */
    private fun customPresets(kind: String) = JSONObject(prefs.getString("${kind}_custom_presets", "{}")!!)

    private fun presetNames(kind: String) = presetNames(prefs, kind)

    private fun presetValues(kind: String, id: String): Map<String, String> {
        // Built-in ids are looked up first; otherwise the id must name a custom preset with a
        // "values" object, or getJSONObject throws.
        BUILT_IN_PRESETS.getValue(kind)[id]?.let { return it.second }
        val values = customPresets(kind).getJSONObject(id).getJSONObject("values")
        return values.keys().asSequence().associateWith { values.getString(it) }
    }

    private fun savePreset(kind: String, id: String, name: String, values: Map<String, String>) {
        // Stores the preset as { id: { name, values } } and selects it; an existing id is
        // replaced, which is how an edited custom preset is saved.
        val custom = customPresets(kind).put(id, JSONObject().put("name", name).put("values", JSONObject(values)))
        save { putString("${kind}_custom_presets", custom.toString()).putString("${kind}_preset", id) }
    }

    /** "edit" opens the editor (read-only for a built-in preset), "duplicate" and "remove" ask first. */
    override fun onPresetAction(kind: String, id: String, action: String) {
        val context = requireContext()
        val builtIn = id in BUILT_IN_PRESETS.getValue(kind)
        // An id that matches no preset does nothing.
        val name = presetNames(kind)[id] ?: return
        when (action) {
            "edit" -> PresetEditorComposeDialog.create(
                context, getString(R.string.preset), name, builtIn,
                presetValues(kind, id).map { PresetEditorVariable(it.key, it.value) },
            ) { newName, values -> savePreset(kind, id, newName, values) }.show()
            "duplicate" -> confirm(R.string.do_you_want_to_duplicate_this_preset) {
                // The copy gets a time-based "CUSTOM-" id and the source's values, so built-in
                // presets can be duplicated even though they cannot be removed.
                savePreset(kind, "CUSTOM-" + System.currentTimeMillis(), "$name (${getString(R.string.duplicate)})", presetValues(kind, id))
            }
            "remove" -> if (builtIn) {
                Toast.makeText(context, R.string.you_cannot_remove_this_preset, Toast.LENGTH_SHORT).show()
            } else {
                confirm(R.string.do_you_want_to_remove_this_preset) {
                    // The selected id is left as it is; selectedPreset falls back when that id no
                    // longer exists.
                    save { putString("${kind}_custom_presets", customPresets(kind).apply { remove(id) }.toString()) }
                }
            }
        }
    }

    private fun confirm(message: Int, action: () -> Unit) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> action() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /** The public folder used while no other folder is chosen. */
        @JvmField
        val DEFAULT_CALTANIA_PATH: String = Environment.getExternalStorageDirectory().path + "/Caltania"

        /** Built-in presets by kind: id → (name, environment variables). */
        /** The built-in and custom presets of kind ("box64", "fexcore"): id → name. */
        fun presetNames(prefs: SharedPreferences, kind: String): Map<String, String> {
            val custom = JSONObject(prefs.getString("${kind}_custom_presets", "{}")!!)
            // Built-in names come first in their table order, followed by custom ones; because the
            // right-hand map wins in +, a custom id equal to a built-in id takes over that name.
            return BUILT_IN_PRESETS.getValue(kind).mapValues { it.value.first } +
                custom.keys().asSequence().associateWith { custom.getJSONObject(it).getString("name") }
        }

        /**
         * linkedMapOf keeps insertion order, so keys.first() is STABILITY and the names list in
         * the order Stability, Compatibility, Performance.
         */
        private val BUILT_IN_PRESETS = mapOf(
            "box64" to linkedMapOf(
                "STABILITY" to ("Stability" to mapOf("BOX64_DYNAREC_SAFEFLAGS" to "2", "BOX64_DYNAREC_BIGBLOCK" to "0", "BOX64_DYNAREC_STRONGMEM" to "2", "BOX64_DYNAREC_FASTNAN" to "0", "BOX64_DYNAREC_FASTROUND" to "0")),
                "COMPATIBILITY" to ("Compatibility" to mapOf("BOX64_DYNAREC_SAFEFLAGS" to "2", "BOX64_DYNAREC_BIGBLOCK" to "1", "BOX64_DYNAREC_STRONGMEM" to "1", "BOX64_DYNAREC_FASTNAN" to "0", "BOX64_DYNAREC_FASTROUND" to "0")),
                "PERFORMANCE" to ("Performance" to mapOf("BOX64_DYNAREC_SAFEFLAGS" to "1", "BOX64_DYNAREC_BIGBLOCK" to "3", "BOX64_DYNAREC_STRONGMEM" to "0", "BOX64_DYNAREC_FASTNAN" to "1", "BOX64_DYNAREC_FASTROUND" to "1")),
            ),
            "fexcore" to linkedMapOf(
                "STABILITY" to ("Stability" to mapOf("FEX_TSOENABLED" to "1", "FEX_MULTIBLOCK" to "0", "FEX_X87REDUCEDPRECISION" to "0")),
                "COMPATIBILITY" to ("Compatibility" to mapOf("FEX_TSOENABLED" to "1", "FEX_MULTIBLOCK" to "1", "FEX_X87REDUCEDPRECISION" to "0")),
                "PERFORMANCE" to ("Performance" to mapOf("FEX_TSOENABLED" to "0", "FEX_MULTIBLOCK" to "1", "FEX_X87REDUCEDPRECISION" to "1")),
            ),
        )
    }
}
