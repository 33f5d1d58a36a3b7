package com.caltania.cmod.steam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

/**
 * Signed in, or holding a saved login that is being restored, shows the library manager; otherwise
 * the sign-in form. The download notification's `steam_tab` extra picks the first tab.
 */
@Composable
internal fun SteamScreenContent(ui: SteamUiSnapshot, activity: SteamActivity) {
    if (ui.signedIn || ui.savedAccount) {
        SteamManagerScreen(
            ui,
            activity.intent.getIntExtra("steam_tab", 0),
            activity::finish,
            remember(activity) { SteamScreenSignOut(activity) },
            remember(activity) { SteamScreenShowDetail(activity) },
        )
    } else {
        activity.LoginForm(ui)
    }
}

/** The store sign-in page: the header beside (landscape) or above the form, on the store background. */
@Composable
internal fun StoreAuthSurface(
    landscape: Boolean,
    header: @Composable () -> Unit,
    qr: Boolean,
    onToggleQr: () -> Unit,
    form: @Composable () -> Unit,
) {
    val body: @Composable () -> Unit = {
        StoreSection {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                form()
                TextButton(onToggleQr, Modifier.align(Alignment.CenterHorizontally)) {
                    Text(uiStr(if (qr) R.string.steam_login_account else R.string.steam_login_qr))
                }
            }
        }
    }
    Box(Modifier.fillMaxSize().storeBackground(), contentAlignment = Alignment.Center) {
        if (landscape) {
            Row(
                Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) { header() }
                Box(Modifier.weight(1f)) { body() }
            }
        } else {
            Column(
                Modifier.widthIn(max = 520.dp).padding(24.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                header()
                body()
            }
        }
    }
}
