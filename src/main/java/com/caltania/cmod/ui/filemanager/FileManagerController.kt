package com.caltania.cmod.ui.filemanager

import android.app.Activity
import android.text.format.Formatter
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import java.io.File

/**
 * Works the file manager on real files: browses the chosen drive, keeps a copied or cut file for
 * the next paste, deletes and renames, writes a game shortcut for an executable and hands a file
 * to run to the host. Every action publishes a new model into the view state.
 */
class FileManagerController(
    private val activity: Activity,
    private val state: FileManagerViewState,
    private val drives: () -> List<Drive>,
    private val runFile: (Drive, File) -> Unit,
) {
    /**
     * A drive the file manager can browse. letter is its Windows drive ("C:") and desktopDir the
     * folder of its container's shortcuts; both are null for a drive outside any container.
     */
    data class Drive(
        val id: String,
        val title: String,
        val subtitle: String,
        val root: File,
        val icon: FileManagerIcon,
        val letter: String? = null,
        val desktopDir: File? = null,
    )

    private var drive: Drive? = null
    private var directory: File? = null
    private var clipboard: File? = null
    private var cut = false

    /** Opens the drive with this id, or the first drive. */
    fun open(driveId: String? = null) {
        val all = drives()
        val chosen = all.firstOrNull { it.id == driveId } ?: all.firstOrNull() ?: return
        drive = chosen
        directory = chosen.root.apply { mkdirs() }
        publish()
    }

    fun createCallbacks(): FileManagerCallbacks =
        object : FileManagerCallbacks {
            override fun onPasteClick() = paste()

            override fun onUpDir() {
                val current = directory ?: return
                // The drive's root is as far up as the file manager goes.
                if (current.canonicalFile != drive?.root?.canonicalFile) directory = current.parentFile
                publish()
            }

            override fun onOpenDirectory(path: String) {
                if (File(path).isDirectory) directory = File(path)
                publish()
            }

            override fun onDeleteFile(path: String) {
                val file = File(path)
                if (!file.deleteRecursively()) Toast.makeText(activity, uiStr(R.string.ui_delete_failed, file.name), Toast.LENGTH_SHORT).show()
                if (clipboard == file) clipboard = null
                publish()
            }

            override fun onCopyFile(path: String) = keep(File(path), false)

            override fun onCutFile(path: String) = keep(File(path), true)

            override fun onAddGame(path: String) = addGame(File(path))

            override fun onRenameFile(path: String) = rename(File(path))

            override fun onRunFile(path: String) {
                val current = drive ?: return
                if (current.letter == null) return toast(R.string.select_container_first)
                runFile(current, File(path))
            }

            override fun onDriveOptionSelected(id: String) = open(id)
        }

    private fun keep(file: File, cut: Boolean) {
        clipboard = file
        this.cut = cut
        publish()
    }

    private fun paste() {
        val source = clipboard ?: return
        val folder = directory ?: return
        // A folder cannot be pasted into itself or into one of its own subfolders.
        if (folder.canonicalFile.startsWith(source.canonicalFile)) return toast(R.string.ui_paste_failed)
        val target = freeName(folder, source.name)
        val done =
            if (cut) {
                source.renameTo(target) || (source.copyRecursively(target) && source.deleteRecursively())
            } else {
                source.copyRecursively(target)
            }
        if (!done) toast(R.string.ui_paste_failed)
        if (cut) clipboard = null
        publish()
    }

    /** The name itself when free, else "name (2)", "name (3)" … before the extension. */
    private fun freeName(folder: File, name: String): File {
        val base = name.substringBeforeLast('.')
        val extension = name.substring(base.length)
        return generateSequence(1) { it + 1 }
            .map { File(folder, if (it == 1) name else "$base ($it)$extension") }
            .first { !it.exists() }
    }

    private fun rename(file: File) {
        val field = EditText(activity).apply {
            setText(file.name)
            setSingleLine()
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.ui_rename)
            .setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = field.text.toString().trim()
                val target = File(file.parentFile, name)
                // A name must stay inside this folder and not take an existing file's place.
                if (name.isEmpty() || name.contains('/') || target.exists() || !file.renameTo(target)) {
                    toast(R.string.ui_rename_failed)
                } else {
                    Toast.makeText(activity, uiStr(R.string.ui_renamed_to_plain, name), Toast.LENGTH_SHORT).show()
                }
                publish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Writes a desktop shortcut for the executable into the drive's container. */
    private fun addGame(file: File) {
        val current = drive ?: return
        val desktop = current.desktopDir
        val letter = current.letter
        if (desktop == null || letter == null) return toast(R.string.select_container_first)
        val relative = file.relativeTo(current.root).path
        val windowsPath = letter + "\\" + relative.replace('/', '\\')
        val name = file.nameWithoutExtension.replace('\n', ' ').replace('\r', ' ')
        desktop.mkdirs()
        freeName(desktop, "$name.desktop").writeText(
            "[Desktop Entry]\nName=$name\nExec=wine ${windowsPath.replace("\\", "\\\\\\\\")}\nType=Application\n",
        )
        Toast.makeText(activity, uiStr(R.string.ui_game_added, name), Toast.LENGTH_SHORT).show()
    }

    private fun toast(message: Int) {
        Toast.makeText(activity, uiStr(message), Toast.LENGTH_SHORT).show()
    }

    private fun publish() {
        val current = drive ?: return
        val folder = directory ?: return
        val entries = folder.listFiles().orEmpty()
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
            .map { file ->
                val executable = file.isFile && file.extension.lowercase() in EXECUTABLES
                FileEntryUiModel(
                    path = file.path,
                    name = file.name,
                    isDirectory = file.isDirectory,
                    isExecutable = executable,
                    sizeBytes = if (file.isFile) file.length() else 0,
                    lastModified = file.lastModified(),
                    icon = when {
                        file.isDirectory -> FileManagerIcon.FOLDER
                        executable -> FileManagerIcon.WINE
                        else -> FileManagerIcon.FILE
                    },
                )
            }
        val total = current.root.totalSpace
        val used = total - current.root.usableSpace
        state.model = FileManagerModel(
            currentPath = folder.path,
            entries = entries,
            driveTitle = current.title,
            driveIcon = current.icon,
            driveOptions = drives().map { DriveOptionUiModel(it.id, it.title, it.subtitle, it.id == current.id) },
            storageUsedText = uiStr(R.string.ui_storage_usage, Formatter.formatShortFileSize(activity, used), Formatter.formatShortFileSize(activity, total)),
            storagePercent = if (total > 0) (used * 100 / total).toInt() else 0,
            pasteVisible = clipboard?.exists() == true,
        )
    }

    private companion object {
        val EXECUTABLES = setOf("exe", "bat", "msi", "lnk")
    }
}
