/*
 * Renders the Steam login form body from a SteamUiSnapshot and five MutableState holders owned by
 * the caller, so the typed username, password, guard code, QR mode and password visibility live
 * outside this composable and survive its recompositions. The mode card flips qrShown. In QR mode
 * the form shows a code for SteamSession.qrUrl with a retry button. Otherwise it shows a
 * guard-code prompt when state.guard is non-empty, or else the username and password fields. Every
 * action calls SteamSession directly, and the snapshot's ready, busy and gameActive flags decide
 * which buttons are enabled. The error, status, reconnect and cancel lines are placed after
 * whichever branch was drawn.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

/**
 * Login form body: the sign-in mode card, followed by the QR-code, guard-code or credential
 * controls and the status lines.
 */
@Composable
internal fun LoginFormContent(
    landscape: Boolean,
    state: SteamUiSnapshot,
    usernameState: androidx.compose.runtime.MutableState<String>,
    qrState: androidx.compose.runtime.MutableState<Boolean>,
    passwordState: androidx.compose.runtime.MutableState<String>,
    codeState: androidx.compose.runtime.MutableState<String>,
    visibleState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Delegating to the passed holders means every assignment below writes back into the caller's
    // state rather than into a local copy.
    var username by usernameState
    var qrShown by qrState
    var newPassword by passwordState
    var newCode by codeState
    var passwordVisible by visibleState
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
    ) {
        // Switches between password and QR-code sign-in
        Row(Modifier.fillMaxWidth()) {
            // Returning to password mode only flips the flag; any fields already cleared on
            // entering QR mode stay empty.
            TextButton(
                onClick = { qrShown = false },
                modifier = Modifier.weight(1f),
            ) { Text(uiStr(R.string.steam_password)) }
            // Entering QR mode wipes the typed password and guard code but keeps the username.
            TextButton(
                onClick = {
                    qrShown = true
                    newPassword = ""
                    newCode = ""
                },
                modifier = Modifier.weight(1f),
            ) { Text(uiStr(R.string.steam_qr_scan)) }
        }
    }
    if (qrShown) {
        // The code is drawn at 150.dp in landscape and 240.dp otherwise; landscape also drops the
        // title and help text below.
        SteamQrCode(SteamSession.qrUrl, size = if (landscape) 150.dp else 240.dp)
        if (!landscape) {
            Text(
                uiStr(R.string.steam_qr_scan),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        if (!landscape) {
            Text(
                uiStr(R.string.steam_qr_help),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // Cancelling first ends any running attempt before loginQr starts a new one. The button
        // needs a ready session and no active game.
        OutlinedButton(
            onClick = {
                SteamSession.cancelLogin()
                SteamSession.loginQr()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = state.ready && !state.gameActive,
        ) { Text(uiStr(R.string.steam_qr_try_again)) }
    } else
        when {
            // A non-empty guard value takes priority over the credential fields and replaces them
            // until the session clears it.
            state.guard.isNotEmpty() -> {
                Text(
                    steamStatusText(state.guard),
                    style = MaterialTheme.typography.titleSmall,
                )
                OutlinedTextField(
                    value = newCode,
                    onValueChange = { newCode = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(uiStr(R.string.steam_code_label)) },
                    singleLine = true,
                )
                // Clearing the field after submit sets newCode to "", so the button disables
                // itself again; a code of only spaces also keeps it disabled.
                Button(
                    onClick = {
                        SteamSession.guard.submit(newCode)
                        newCode = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = newCode.isNotBlank(),
                ) { Text(uiStr(R.string.steam_continue)) }
            }
            else -> {
                // Both credential fields lock while state.busy is true, so the values sent to
                // login cannot be edited mid-attempt.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    placeholder = { Text(uiStr(R.string.steam_username)) },
                    leadingIcon = { Icon(Icons.Outlined.Person, null) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    placeholder = { Text(uiStr(R.string.steam_password)) },
                    leadingIcon = { Icon(Icons.Outlined.Lock, null) },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // The icon shows the action it will take: VisibilityOff while the
                            // password is shown, Visibility while it is masked.
                            Icon(
                                if (passwordVisible) {
                                    Icons.Outlined.VisibilityOff
                                } else {
                                    Icons.Outlined.Visibility
                                },
                                null,
                            )
                        }
                    },
                    singleLine = true,
                    visualTransformation =
                    if (passwordVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    shape = RoundedCornerShape(14.dp),
                )
                // After handing the credentials to login, the password is cleared and masking
                // restored; the username is kept. The enable rule rejects a username of "  " but
                // accepts a password of "  ", because the password only needs to be non-empty.
                Button(
                    onClick = {
                        SteamSession.login(username, newPassword)
                        newPassword = ""
                        passwordVisible = false
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = state.ready && !state.busy &&
                            username.isNotBlank() && newPassword.isNotEmpty(),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // The spinner replaces the label while busy, or while the raw status text
                    // contains "Connecting"; that substring test depends on the exact status
                    // wording.
                    if (state.busy || state.status.contains("Connecting")) {
                        CircularProgressIndicator(
                            Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else Text(uiStr(R.string.steam_sign_in))
                }
            }
        }
    // Auth errors appear in both QR and credential modes.
    if (state.authError.isNotEmpty()) {
        Text(
            steamStatusText(state.authError),
            color = MaterialTheme.colorScheme.error,
        )
    }
    Text(
        steamStatusText(state.status),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Reconnect is offered only when nothing else is going on: no game, session not ready and not
    // busy.
    if (!state.gameActive && !state.ready && !state.busy) {
        TextButton(onClick = { SteamSession.reconnect() }) { Text(uiStr(R.string.steam_reconnect)) }
    }
    // Cancel appears only outside QR mode, while busy or awaiting a guard code; QR mode relies on
    // its own retry button.
    if (!qrShown && (state.busy || state.guard.isNotEmpty())) {
        TextButton(onClick = { SteamSession.cancelLogin() }) { Text(uiStr(R.string.steam_cancel)) }
    }
}
