package com.caltania.cmod.ui.onboarding

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.contents.ContentProfile
import com.caltania.cmod.contents.ContentsManager
import com.caltania.cmod.contents.Downloader
import com.caltania.cmod.core.FileUtils
import com.caltania.cmod.core.TarCompressorUtils
import com.caltania.cmod.ui.uiStr
import com.caltania.cmod.xenvironment.ImageFs
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray

/** One runtime version: a catalog entry, an installed package, or both. id is its content entry name. */
data class OnboardingComponent(
    val id: String,
    val category: String,
    val name: String,
    val description: String,
    val url: String?,
    val installed: Boolean,
    val inUse: Boolean,
)

/** What the runtime-versions list asks of its host. */
interface OnboardingCallbacks {
    fun onBrowseLocal()
    fun onInstallBundledRuntime()
    fun onRemoveBundledRuntime()
    fun onInstallComponent(component: OnboardingComponent)
    fun onRemoveComponent(component: OnboardingComponent)
}

/** The Wine build shipped with the app (asset wine.tzst), unpacked where containers find their runtimes: imagefs/opt. */
const val bundledRuntimeId = "wine-bundled"
internal const val localInstallId = "local"

/** The runtime kinds the list is split into. */
val runtimeCategories = listOf(ContentProfile.ContentType.CONTENT_TYPE_WINE, ContentProfile.ContentType.CONTENT_TYPE_PROTON).map { it.toString() }

/**
 * State of the runtime-versions list. The catalog comes from the downloadable contents URL
 * (Settings), packages install through ContentsManager; work runs on a worker thread and its
 * results are posted to the main thread.
 */
class OnboardingModel(context: Context) {
    private val context = context.applicationContext
    private val contents = ContentsManager(this.context)
    private val main = Handler(Looper.getMainLooper())
    private var catalog = emptyList<OnboardingComponent>()

    val components = mutableStateOf(emptyList<OnboardingComponent>())
    val category = mutableStateOf(runtimeCategories.first())
    val installing = mutableStateOf<String?>(null)
    val installingLabel = mutableStateOf("")
    val installingProgress = mutableIntStateOf(0)
    val message = mutableStateOf<String?>(null)
    val bundledReady = mutableStateOf(false)
    val bundledProgress = mutableIntStateOf(0)
    val bundledInstalled = mutableStateOf(false)
    val bundledInUse = mutableStateOf(false)

    private fun bundledDir() = File(ImageFs.find(context).rootDir, "opt/$bundledRuntimeId")

    fun load() = thread {
        val url = PreferenceManager.getDefaultSharedPreferences(context).getString("downloadable_contents_url", "").orEmpty()
        val text = Downloader.downloadString(url.ifBlank { DEFAULT_CONTENTS_URL })
        // A JSON array of {type, verName, verCode, desc, remoteUrl}; other types are not runtimes.
        val entries = runCatching {
            val list = JSONArray(text!!)
            (0 until list.length()).map { list.getJSONObject(it) }.filter { it.optString("type") in runtimeCategories }.map { json ->
                val type = json.getString("type")
                val version = json.getString("verName")
                OnboardingComponent("$type-$version-${json.optInt("verCode")}", type, "$type $version", json.optString("desc"), json.getString("remoteUrl"), false, false)
            }
        }
        val ready = context.assets.list("").orEmpty().contains(BUNDLED_ASSET)
        main.post {
            catalog = entries.getOrDefault(emptyList())
            bundledReady.value = ready
            refresh()
            if (entries.isFailure) message.value = uiStr(R.string.ui_could_not_load_the_runtime_versions)
        }
    }

    private fun entry(profile: ContentProfile, url: String?) =
        OnboardingComponent(ContentsManager.getEntryName(profile), profile.type.toString(), "${profile.type} ${profile.verName}", profile.desc.orEmpty(), url, false, false)

    /** Installed state from disk: installed packages are listed even when the catalog does not name them. */
    private fun refresh() {
        contents.syncContents()
        val used = ContainerManager(context).containers.map { it.wineVersion }.toSet()
        val installed = runtimeCategories.flatMap { type ->
            contents.getInstalledProfiles(ContentProfile.ContentType.entries.first { it.toString() == type }).map { entry(it, null) }
        }
        val ids = installed.map { it.id }.toSet()
        components.value = (catalog + installed.filter { it.id !in catalog.map { c -> c.id } })
            .map { it.copy(installed = it.id in ids, inUse = it.id in used) }
        bundledInstalled.value = bundledDir().isDirectory
        bundledInUse.value = bundledRuntimeId in used
    }

    private fun run(id: String, label: String, work: () -> Unit) {
        if (installing.value != null) return
        installing.value = id
        installingLabel.value = label
        installingProgress.intValue = 0
        thread {
            val error = runCatching(work).exceptionOrNull()
            main.post {
                installing.value = null
                refresh()
                if (error != null) message.value = error.message ?: uiStr(R.string.ui_installation_failed)
            }
        }
    }

    private fun progress(value: Int) = main.post { installingProgress.intValue = value }

    /** Downloads the package with its progress, then installs it. */
    fun install(component: OnboardingComponent) = run(component.id, uiStr(R.string.ui_downloading_1_s, component.name)) {
        val file = File(context.cacheDir, "contents-download.zip")
        try {
            check(Downloader.downloadFile(component.url, file, ::progress)) { uiStr(R.string.ui_download_failed) }
            contents.install(file)
        } finally {
            file.delete()
        }
    }

    fun remove(component: OnboardingComponent) {
        contents.getProfileByEntryName(component.id)?.let(contents::removeContent)
        refresh()
    }

    /** A package file the user picked. */
    fun installLocal(uri: Uri) = run(localInstallId, uiStr(R.string.ui_installing_1_s, uri.lastPathSegment.orEmpty().substringAfterLast('/'))) {
        val file = File(context.cacheDir, "contents-local.zip")
        try {
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            contents.install(file)
            progress(100)
        } finally {
            file.delete()
        }
    }

    fun installBundled() = run(bundledRuntimeId, uiStr(R.string.ui_installing_1_s, uiStr(R.string.ui_bundled_wine))) {
        main.post { bundledProgress.intValue = 0 }
        check(TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, context, BUNDLED_ASSET, bundledDir())) { uiStr(R.string.ui_installation_failed) }
        main.post { bundledProgress.intValue = 100 }
    }

    fun removeBundled() {
        thread {
            FileUtils.delete(bundledDir())
            main.post { refresh() }
        }
    }

    companion object {
        /** Used while Settings names no downloadable contents URL. */
        const val DEFAULT_CONTENTS_URL = "https://downloads.example/contents/contents.json"
        private const val BUNDLED_ASSET = "wine.tzst"
    }
}
