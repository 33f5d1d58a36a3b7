package com.caltania.cmod.ui

import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.fragment.app.Fragment
import com.caltania.cmod.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks before an action. Cancel keeps everything as it is; confirming runs the action off the UI
 * thread (it may block), closes the alert and then runs onDone. A failed action is shown with its
 * message and onDone does not run.
 */
object ConfirmActionDialog {
    @JvmStatic
    fun show(fragment: Fragment, title: String, message: String, confirmLabel: String, action: Runnable, onDone: () -> Unit) {
        val activity = fragment.requireActivity()
        ThemedAlertHost.show(activity, title, message) { dismiss ->
            var working by remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            TextButton(onClick = dismiss, enabled = !working) { Text(uiStr(R.string.common_ui_cancel)) }
            Button(
                enabled = !working,
                onClick = {
                    working = true
                    scope.launch {
                        val result = withContext(Dispatchers.IO) { runCatching { action.run() } }
                        dismiss()
                        result.onSuccess { onDone() }
                            .onFailure { Toast.makeText(activity, it.message ?: it.toString(), Toast.LENGTH_LONG).show() }
                    }
                },
            ) { Text(confirmLabel) }
        }
    }
}
