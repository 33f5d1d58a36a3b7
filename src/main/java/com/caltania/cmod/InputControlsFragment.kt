/*
 * Shows the list of control profiles through InputControlsComposeHost, applies the list's add,
 * edit, duplicate and remove actions to ControlsProfile, and rebuilds the model from disk
 * afterwards. Editing opens a full-screen dialog holding the editor host over an InputControlsView
 * canvas in edit mode. EditorSession acts as the editor's callback object and holds that profile,
 * canvas, dialog and view. A custom icon takes two steps: onBrowseIcon records the target element
 * in pendingIcon and launches the image picker, and iconPicked later decodes the result, writes it
 * as a PNG and saves the profile.
 */
package com.caltania.cmod

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.ComponentDialog
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.caltania.cmod.inputcontrols.ControlElement
import com.caltania.cmod.inputcontrols.ControlsProfile
import com.caltania.cmod.ui.inputcontrols.ControlsEditorComposeHost
import com.caltania.cmod.ui.inputcontrols.InputControlsCallbacks
import com.caltania.cmod.ui.inputcontrols.InputControlsComposeHost
import com.caltania.cmod.ui.inputcontrols.InputControlsModel
import com.caltania.cmod.widget.InputControlsView
import java.io.File

/**
 * The "Input controls" tab: the list of control profiles. A profile opens full screen in the
 * controls editor, over a canvas that shows its elements; closing the editor saves it.
 */
class InputControlsFragment : Fragment() {
    /**
     * The list host view, kept so refresh can update it; cleared in onDestroyView.
     */
    private var listView: View? = null
    /**
     * The open editor, or null; set when its dialog is shown and cleared by the dialog's dismiss
     * listener.
     */
    private var editor: EditorSession? = null
    /**
     * The element and icon id waiting for an image pick; iconPicked consumes it once.
     */
    private var pendingIcon: Pair<ControlElement?, Int>? = null
    /**
     * Registered as a property initializer, before the fragment is created, as the activity-result
     * API requires; a cancelled pick gives a null uri and is ignored.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::iconPicked) }

    private val callbacks = object : InputControlsCallbacks {
        override fun onAdd(name: String) {
            ControlsProfile.create(requireContext(), name)
            refresh()
        }

        override fun onEdit(profileId: Int) {
            ControlsProfile.find(requireContext(), profileId)?.let(::openEditor)
        }

        override fun onDuplicate(profileId: Int) {
            val source = ControlsProfile.find(requireContext(), profileId) ?: return
            // The copy is created from the source profile, named with the platform's "Copy" word,
            // e.g. "Racing (Copy)".
            ControlsProfile.create(requireContext(), "${source.name} (${getString(android.R.string.copy)})", source)
            refresh()
        }

        override fun onRemove(profileId: Int) {
            // A missing profile deletes nothing; the list is refreshed either way.
            ControlsProfile.find(requireContext(), profileId)?.file?.delete()
            refresh()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        InputControlsComposeHost.create(requireContext(), model(), callbacks).also { listView = it }

    override fun onDestroyView() {
        // Dismissing the editor here runs its dismiss listener, so the profile is saved before the
        // view is torn down.
        editor?.dialog?.dismiss()
        listView = null
        super.onDestroyView()
    }

    private fun model() =
        InputControlsModel(ControlsProfile.list(requireContext()).map { InputControlsModel.Profile(it.id, it.name) })

    private fun refresh() {
        // Skipped once the fragment is detached, e.g. when the dismiss listener fires after the
        // fragment has left.
        if (isAdded) InputControlsComposeHost.update(listView, model())
    }

    private fun openEditor(profile: ControlsProfile) {
        val context = requireContext()
        val canvas = InputControlsView(context).apply {
            editMode = true
            this.profile = profile
            setBackgroundColor(Color.BLACK)
        }
        val dialog = ComponentDialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val session = EditorSession(profile, canvas, dialog)
        // The editor host receives the session as its callbacks, and the session keeps the
        // returned view so changed() can refresh it.
        session.view = ControlsEditorComposeHost.create(context, profile, canvas, session)
        dialog.setContentView(session.view!!)
        // Every way of closing the editor saves the profile, clears the session and reloads the
        // list.
        dialog.setOnDismissListener {
            profile.save()
            editor = null
            refresh()
        }
        editor = session
        dialog.show()
    }

    /** Stores the chosen image as a custom icon and gives it to the element that asked for it. */
    private fun iconPicked(uri: Uri) {
        // A result with no pending request is dropped; the request is cleared first, so a failed
        // decode below does not leave it behind.
        val (element, overrideId) = pendingIcon ?: return
        pendingIcon = null
        // If the editor closed while the picker was open, the image is not stored.
        val session = editor ?: return
        val context = requireContext()
        // Any exception while opening or decoding, or a null stream, yields null and leads to the
        // toast below.
        val bitmap = runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        if (bitmap == null) {
            Toast.makeText(context, R.string.ui_unable_to_decode_image, Toast.LENGTH_SHORT).show()
            return
        }
        // The PNG is named by the current time in milliseconds, in the custom icons directory,
        // which is created if missing.
        val file = File(InputControlsView.customIconsDirectory(context).apply { mkdirs() }, "${System.currentTimeMillis()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // With a null element the image is still written but assigned to nothing; changed() runs
        // either way.
        element?.apply {
            customIconPath = file.path
            iconId = overrideId
        }
        session.changed()
    }

    private inner class EditorSession(
        val profile: ControlsProfile,
        val canvas: InputControlsView,
        val dialog: ComponentDialog,
    ) : ControlsEditorComposeHost.Callbacks {
        var view: View? = null

        override fun onBrowseIcon(element: ControlElement?, overrideId: Int) {
            pendingIcon = element to overrideId
            pickImage.launch("image/*")
        }

        /**
         * Clears only the selected element's icon path; the image file stays on disk.
         */
        override fun localImageRemoved() {
            canvas.selectedElement?.customIconPath = null
            changed()
        }

        /**
         * Deletes the file, then clears that path from every element of this profile that used it.
         */
        override fun localImageForceDeleteRequested(path: String) {
            File(path).delete()
            profile.elements.filter { it.customIconPath == path }.forEach { it.customIconPath = null }
            changed()
        }

        /**
         * Drops cached icons so the canvas reloads them, writes the profile, then refreshes the
         * editor host.
         */
        fun changed() {
            canvas.invalidateIconCache()
            profile.save()
            ControlsEditorComposeHost.refresh(view)
        }
    }
}
