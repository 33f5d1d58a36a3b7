/*
 * Builds a dimmed, full-screen dark dialog whose content is a Compose PresetEditorScreen inside
 * WinZTheme. Close dismisses it, while save first passes the name and values to the listener, then
 * dismisses. The dialog is returned without being shown.
 */
package com.caltania.cmod.ui.settings

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import com.caltania.cmod.ui.theme.WinZTheme
import kotlin.jvm.JvmStatic

object PresetEditorComposeDialog {
    @JvmStatic
    fun create(
        context: Context,
        title: String,
        initialName: String,
        readOnly: Boolean,
        variables: List<PresetEditorVariable>,
        listener: PresetEditorSaveListener,
    ): Dialog {
        // lateinit lets the content lambdas capture dialog before it is assigned, as they only run
        // once the view is composed.
        lateinit var dialog: Dialog
        dialog = ComponentDialog(context, com.caltania.cmod.R.style.ContentDialog_Dark).apply {
            setContentView(
                ComposeView(context).apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    setContent {
                        WinZTheme {
                            // remember keeps the same callbacks across recompositions unless the
                            // dialog or listener changes.
                            val onClose = remember(dialog) { dialog::dismiss }
                            val onSave = remember(listener, dialog) {
                                { name: String, values: Map<String, String> ->
                                    listener.onSave(name, values)
                                    dialog.dismiss()
                                }
                            }
                            PresetEditorScreen(title, initialName, readOnly, variables, onClose, onSave)
                        }
                    }
                },
            )
            // The transparent background lets the Compose content draw its own surface, while
            // FLAG_DIM_BEHIND with dimAmount 0.76 darkens what lies behind.
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                attributes = attributes.apply { dimAmount = 0.76f }
            }
            // Match-parent size is applied each time the dialog is shown.
            setOnShowListener { window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT) }
        }
        return dialog
    }
}
