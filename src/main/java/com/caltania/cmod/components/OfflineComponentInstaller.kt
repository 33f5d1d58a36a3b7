/*
 * Applies a catalog component's steps directly to a container's Wine prefix. Files are downloaded
 * into a per-container cache folder, checked, unpacked and placed through the undo journal, while
 * override steps edit user.reg. An installed flag decides in finally whether the journal is
 * reverted, so any early return or exception leaves the prefix as it was. The scratch folder is
 * deleted every time.
 */
package com.caltania.cmod.components

import android.content.Context
import com.caltania.cmod.components.offline.OfflineTools
import com.caltania.cmod.components.offline.WineRegistryFile
import com.caltania.cmod.container.Container
import com.caltania.cmod.contents.LocalDriverArchive
import com.caltania.cmod.core.ApkPatcher
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Installs a catalog component into a container's prefix without running Wine, recorded in its
 * undo journal. Steps (components.json):
 * - `{"action":"place","url":…,"sha256":…}`: a ZIP whose paths are relative to drive_c;
 * - `{"action":"override","dll":…,"mode":…}`: a DllOverrides value in the user hive.
 * Any other action needs a Wine installer, which this installer does not run.
 */
object OfflineComponentInstaller {
    /**
     * The only step actions this installer can perform without Wine.
     */
    private val OFFLINE = setOf("place", "override")

    /**
     * A component with no steps is never installable here.
     */
    fun canInstall(component: Component): Boolean =
        component.ready && component.steps.isNotEmpty() && component.steps.all { it.action in OFFLINE }

    /** Returns null when installed, else the message to show; a refused or failed install is undone. */
    fun install(
        context: Context,
        container: Container,
        component: Component,
        onProgress: (Float) -> Unit,
        onStage: (String) -> Unit,
    ): String? {
        // Refused before the journal opens, so nothing is written or reverted.
        if (!canInstall(component)) return "${component.name} needs a Wine installer, which is not available here."
        val wine = File(container.rootDir, ".wine")
        // Any leftovers from an earlier run for this container are cleared first.
        val work = File(context.cacheDir, "components/${container.id}").apply { OfflineTools.deleteTree(this); mkdirs() }
        val journal = ComponentUndo.open(container.rootDir, component.name)
        // Stays false on every early return and exception, which makes finally revert the journal.
        var installed = false
        try {
            component.steps.forEachIndexed { i, step ->
                when (step.action) {
                    "place" -> {
                        onStage("Downloading ${component.name}")
                        val archive = File(work, "$i.zip")
                        // Download progress is scaled into step i's share. For example, step 1 of
                        // 2 at half done reports (1 + 0.5) / 2 = 0.75.
                        if (!ComponentDownloads.downloadFile(step.str("url"), archive) { onProgress((i + it) / component.steps.size) }) {
                            return "Could not download ${component.name}."
                        }
                        val sha256 = step.str("sha256")
                        // An empty catalog hash skips the check; otherwise the hex comparison
                        // ignores case.
                        if (sha256.isNotEmpty() && !ApkPatcher.sha256(archive).equals(sha256, ignoreCase = true)) {
                            return "${component.name}: the download does not match the catalog."
                        }
                        onStage("Placing files")
                        val tree = File(work, "$i").apply { mkdirs() }
                        // Directory entries are skipped, and each file's parent folders are
                        // created before it is written.
                        ZipInputStream(archive.inputStream()).use { zip ->
                            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                                LocalDriverArchive.resolveEntry(tree, entry.name).apply { parentFile?.mkdirs() }
                                    .outputStream().use { zip.copyTo(it) }
                            }
                        }
                        // The unpacked tree is placed onto drive_c through the journal, which
                        // records what it changes for revert.
                        journal.place(tree, File(wine, "drive_c"))
                    }
                    "override" -> WineRegistryFile(File(wine, "user.reg")).apply {
                        // The mode defaults to native,builtin and is written as a quoted registry
                        // string.
                        put("Software\\Wine\\DllOverrides", step.str("dll"), "\"${step.str("mode", "native,builtin")}\"")
                        save()
                    }
                }
                // Reports (i + 1) / n after each step, so the last step reaches 1.
                onProgress((i + 1f) / component.steps.size)
            }
            installed = true
            return null
        } finally {
            // The journal is closed on every path; revert then runs only when installed is still
            // false, and any exception continues after cleanup.
            journal.close()
            if (!installed) ComponentUndo.revert(container.rootDir, component.name)
            OfflineTools.deleteTree(work)
        }
    }
}
