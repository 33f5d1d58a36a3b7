/*
 * Draws a full-width row of two equal-width choices bound to the shared qr state: account sign-in
 * for false and QR sign-in for true. Each choice builds the same kind of click handler, which acts
 * only when that choice differs from the current value. It then calls SteamSession.cancelLogin(),
 * clears the password and code states, and sets qr. The selected choice renders as a filled Button
 * with rounded corners and the other as a TextButton, so reading qr.value during composition
 * decides each choice's style.
 */
package com.caltania.cmod.steam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

@Composable
internal fun LoginOptionRow(
    qr: MutableState<Boolean>,
    password: MutableState<String>,
    code: MutableState<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Pairs each qr value with its label resource, and the list order places the account
        // choice on the left and QR on the right.
        listOf(
            false to R.string.steam_login_account,
            true to R.string.steam_login_qr,
        ).forEach { (value, label) ->
            val onClick = {
                if (qr.value != value) {
                    // Clearing happens before qr flips, so the newly chosen login mode starts with
                    // empty password and code fields, while clicking the already selected choice
                    // changes nothing.
                    SteamSession.cancelLogin()
                    password.value = ""
                    code.value = ""
                    qr.value = value
                }
            }
            if (qr.value == value) {
                Button(
                    onClick = onClick,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(11.dp),
                ) {
                    // The icon depends on the option's own value rather than on qr, so each choice
                    // keeps its icon when the selection moves.
                    Icon(
                        if (value) Icons.Outlined.QrCodeScanner else Icons.Outlined.PersonOutline,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(uiStr(label))
                }
            } else {
                TextButton(
                    onClick = onClick,
                    modifier = Modifier.weight(1f),
                ) {
                    Icon(
                        if (value) Icons.Outlined.QrCodeScanner else Icons.Outlined.PersonOutline,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(uiStr(label))
                }
            }
        }
    }
}
