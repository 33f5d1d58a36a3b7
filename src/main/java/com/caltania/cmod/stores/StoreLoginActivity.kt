/*
 * Shows a sign-in form where the user pastes an itch.io API key and submits it. onCreate resolves
 * the store named by the "store" intent extra and closes at once if there is none, it is disabled,
 * or StoreSessions is paused; otherwise it calls StoreSessions.fresh and shows the form. The form
 * keeps three values across recompositions: the typed token, a busy flag and an error message.
 * Logging in runs ItchApi.signIn on the IO dispatcher and then updates that state on the main
 * thread: success returns RESULT_OK and closes, and failure shows the exception's message.
 */
package com.caltania.cmod.stores

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.caltania.cmod.R
import com.caltania.cmod.steam.ImmersiveSteamActivity
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * API-key login screen for the itch.io store.
 */
class StoreLoginActivity : ImmersiveSteamActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = LudashiStore.find(intent.getStringExtra("store"))
        // Finishing here without setResult leaves the caller with RESULT_CANCELED, and returning
        // skips setContent so no UI is built.
        if (store == null || !store.enabled(this) || StoreSessions.paused) {
            finish()
            return
        }
        // Runs only after every check above passes, and before the form exists.
        StoreSessions.fresh(store)
        setContent {
            WinZTheme {
                ApiSignIn()
            }
        }
    }

    @Composable
    private fun ApiSignIn() {
        // remember keeps these across recomposition but not across a configuration change, so a
        // rotation clears a typed key.
        var token by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf("") }

        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = uiStr(R.string.store_sign_in, "itch.io"),
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(uiStr(R.string.store_itch_key_help))
            // Opens the itch.io API key page in a browser.
            OutlinedButton(
                onClick = {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://itch.io/user/settings/api-keys")),
                    )
                },
                content = { Text(uiStr(R.string.store_open_api_keys_page)) },
            )
            // Disabled while busy, so the token read by the running request cannot change
            // underneath it.
            OutlinedTextField(
                value = token,
                onValueChange = { token = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(uiStr(R.string.store_itch_key_label)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // A failure whose message is null stores "", which this check hides, so the user sees
            // no error text.
            if (error.isNotBlank()) {
                Text(text = error, color = MaterialTheme.colorScheme.error)
            }
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Button(
                onClick = {
                    busy = true
                    error = ""
                    lifecycleScope.launch {
                        val result =
                            withContext(Dispatchers.IO) {
                                // runCatching turns a thrown sign-in error into a failed Result,
                                // so the coroutine completes and the error can be shown.
                                runCatching { ItchApi.signIn(applicationContext, token) }
                            }
                        // Cleared before either outcome is handled, so a failed attempt re-enables
                        // the field and both buttons.
                        busy = false
                        if (result.isSuccess) {
                            token = ""
                            setResult(RESULT_OK)
                            finish()
                        }
                        // On success exceptionOrNull is null, so this does nothing.
                        result.exceptionOrNull()?.let { error = it.message ?: "" }
                    }
                },
                enabled = token.isNotBlank() && !busy,
                content = { Text(uiStr(R.string.common_ui_log_in)) },
            )
            TextButton(
                onClick = { finish() },
                enabled = !busy,
                content = { Text(uiStr(R.string.common_ui_cancel)) },
            )
        }
    }
}
