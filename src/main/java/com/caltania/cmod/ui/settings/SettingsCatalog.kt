package com.caltania.cmod.ui.settings

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.contents.Downloader
import com.caltania.cmod.ui.uiStr
import org.json.JSONArray
import java.io.File

/** One version of a runtime component; [url] is where it downloads from when not [installed]. */
data class RuntimeVersion(val version: String, val url: String?, val installed: Boolean)

/**
 * The FEXCore, WOWBox64 and Box64 versions a container can use, and the renderer drivers by id.
 * Installed versions are the folders under files/contents/<component>; the others come from the
 * downloadable contents list (Settings, "downloadable_contents_url": a JSON array of
 * {type, verName, remoteUrl}).
 */
class SettingsCatalog(
    val fex: List<RuntimeVersion>,
    val wow: List<RuntimeVersion>,
    val box: List<RuntimeVersion>,
    val rendererDrivers: Map<String, String>,
) {
    companion object {
        /** Where a version of component ("FEXCore", "Box64", "WOWBox64") is installed. */
        fun installDir(context: Context, component: String, version: String) =
            File(context.filesDir, "contents/${component.lowercase()}/$version")

        /** Reads the catalog; blocking (it may download the contents list). */
        fun load(context: Context): SettingsCatalog {
            val url = PreferenceManager.getDefaultSharedPreferences(context).getString("downloadable_contents_url", "").orEmpty()
            val remote = url.takeIf { it.startsWith("https://") }?.let { Downloader.downloadString(it) }
                ?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
            fun versions(component: String): List<RuntimeVersion> {
                val installed = File(context.filesDir, "contents/${component.lowercase()}").list()?.sorted().orEmpty()
                val offered = (0 until remote.length()).map { remote.getJSONObject(it) }
                    .filter { it.optString("type") == component && it.optString("verName") !in installed }
                    .map { RuntimeVersion(it.optString("verName"), it.optString("remoteUrl"), false) }
                return installed.map { RuntimeVersion(it, null, true) } + offered
            }
            val drivers = linkedMapOf("System" to "System")
            File(context.filesDir, "contents/adrenotools").list()?.sorted()?.forEach { drivers[it] = it }
            return SettingsCatalog(versions("FEXCore"), versions("WOWBox64"), versions("Box64"), drivers)
        }
    }
}

/**
 * A version row: an installed version is selected; one that is not is installed through onInstall
 * (the key "<component>:<version>" is in installing meanwhile).
 */
@Composable
fun SettingInstallChoice(
    label: String,
    value: String,
    versions: List<RuntimeVersion>,
    installing: Set<String>,
    component: String,
    onInstall: (String) -> Unit,
    onSelect: (String) -> Unit,
) {
    val labels = versions.associate {
        it.version to when {
            it.installed -> it.version
            "$component:${it.version}" in installing -> "${it.version} · ${uiStr(R.string.installing_content)}"
            else -> "${it.version} · ${uiStr(R.string.install)}"
        }
    }
    SettingMappedChoice(label, value, labels) { version ->
        if (versions.first { it.version == version }.installed) onSelect(version)
        else if ("$component:$version" !in installing) onInstall(version)
    }
}
