/*
 * Shows ComponentsPage for a container in a full-screen Compose dialog, which the page closes
 * itself by calling the dismiss it receives as close.
 */
package com.caltania.cmod.components

import android.content.Context
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.ui.platform.ComposeView
import com.caltania.cmod.container.Container
import com.caltania.cmod.ui.theme.WinZTheme
import kotlin.jvm.JvmStatic

object WindowsComponents {
    @JvmStatic
    fun show(context: Context, container: Container) {
        val dialog = ComponentDialog(context)
        dialog.setContentView(ComposeView(context).apply {
            setContent {
                WinZTheme {
                    ComponentsPage(container, close = dialog::dismiss)
                }
            }
        })
        // Outside taps do not close the dialog; the page closes it through close.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // Stretches the shown dialog's window to fill the screen in both directions; nothing
        // happens if the dialog has no window.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
