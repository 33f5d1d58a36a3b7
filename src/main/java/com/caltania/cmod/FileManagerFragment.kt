/*
 * Builds the file manager screen: onCreateView makes a FileManagerController over the fragment's
 * FileManagerViewState, gives it the drives function as its drive source and a launcher lambda,
 * opens it, and wraps the host view made from the controller and that state. The launcher starts
 * XServerDisplayActivity with the container number taken from the drive id, the file's path and
 * its name without extension. Portrait returns the content view alone; landscape places the
 * navigation host beside it in a horizontal LinearLayout.
 */
package com.caltania.cmod

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.ui.FileManagerLandscapeNavHost
import com.caltania.cmod.ui.filemanager.FileManagerController
import com.caltania.cmod.ui.filemanager.FileManagerFragmentHost
import com.caltania.cmod.ui.filemanager.FileManagerIcon
import com.caltania.cmod.ui.filemanager.FileManagerViewState
import com.caltania.cmod.ui.uiStr
import java.io.File

/**
 * The file manager: the device's storage and every drive of every container (drive_c and the
 * drives linked under .wine/dosdevices). A file is run in its container's display; in landscape
 * the main navigation sits beside it, as the bars are hidden there.
 */
class FileManagerFragment : Fragment() {
    private val state = FileManagerViewState()
    private lateinit var controller: FileManagerController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity() as MainActivity
        // Drive ids have the form "<container id>:<letter>", so substringBefore(':') yields the
        // container number, e.g. "3:D:" gives 3.
        controller = FileManagerController(activity, state, ::drives) { drive, file ->
            startActivity(
                Intent(activity, XServerDisplayActivity::class.java)
                    .putExtra("container_id", drive.id.substringBefore(':').toInt())
                    .putExtra("exec_path", file.path)
                    .putExtra("shortcut_name", file.nameWithoutExtension),
            )
        }
        // The controller is opened before the host view is created from it and the shared state.
        controller.open()
        val content = FileManagerFragmentHost.create(activity, controller, state)
        // Portrait returns the content view unchanged; only landscape adds the navigation column.
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) return content
        return LinearLayout(activity).apply {
            // The navigation host takes only the width it needs, while the content gets width 0
            // with weight 1 so it fills the remaining width.
            addView(FileManagerLandscapeNavHost.create(activity), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
            addView(content, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
    }

    /** The device's storage, then each container's drives as "<container id>:<letter>". */
    private fun drives(): List<FileManagerController.Drive> {
        // The device storage drive always comes first in the list, ahead of every container's
        // drives.
        val storage = Environment.getExternalStorageDirectory()
        return listOf(
            FileManagerController.Drive("storage", uiStr(R.string.ui_storage_emulated_0), storage.path, storage, FileManagerIcon.INTERNAL_STORAGE),
        ) + ContainerManager(requireContext()).containers.flatMap { container ->
            val dosDevices = File(container.rootDir, ".wine/dosdevices")
            // listFiles returns null when dosdevices is missing or unreadable, so such a container
            // gets only its C: drive. Only directories named like "d:" through "y:" count, as C:
            // is added from drive_c below. canonicalFile resolves the link to its real folder, and
            // sorting by name keeps letters in order, e.g. "e:", "d:" become D:, E:.
            val linked = dosDevices.listFiles().orEmpty()
                .filter { it.name.length == 2 && it.name[1] == ':' && it.name[0] in 'd'..'y' && it.isDirectory }
                .sortedBy { it.name }
                .map { it.name.uppercase() to it.canonicalFile }
            (listOf("C:" to File(container.rootDir, ".wine/drive_c")) + linked).map { (letter, root) ->
                FileManagerController.Drive(
                    id = "${container.id}:$letter",
                    title = "${container.name} $letter",
                    subtitle = if (letter == "C:") uiStr(R.string.drive_c) else root.path,
                    root = root,
                    icon = if (letter == "C:") FileManagerIcon.SYSTEM_DRIVE else FileManagerIcon.INTERNAL_STORAGE,
                    letter = letter,
                    desktopDir = container.desktopDir,
                )
            }
        }
    }
}
