/*
 * Shows one store's settings page: a back arrow and title, a switch that turns the store
 * integration on or off, and the download options below it. The store is looked up from the
 * "store" intent extra before any content is set, and the activity finishes when none is found.
 * The switch state and the visibility of the options both come from store.enabled, read during
 * composition, and a toggle writes through store.setEnabled.
 */
package com.caltania.cmod.stores

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.steam.ImmersiveSteamActivity
import com.caltania.cmod.steam.StoreSection
import com.caltania.cmod.steam.storeBackground
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr

/**
 * Settings of one Ludashi store (the "store" extra): its integration switch and, while enabled,
 * the download options (folder, language, speed limit, sign in and out).
 */
class StoreSettingsScreen : ImmersiveSteamActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent or unknown "store" extra finishes the activity before setContent, so no screen
        // is drawn for it.
        val store = LudashiStore.find(intent.getStringExtra("store")) ?: return finish()
        setContent {
            WinZTheme {
                // The whole page scrolls as a single column, so the options section can grow
                // taller than the screen.
                Column(Modifier.fillMaxSize().storeBackground().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The back arrow just finishes this activity.
                        IconButton(onClick = { finish() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                        Text(uiStr(R.string.gog_steam_settings_title), style = MaterialTheme.typography.titleLarge)
                    }
                    StoreSection {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(uiStr(R.string.store_integration, store.title), Modifier.weight(1f))
                            // The switch writes through store.setEnabled; its checked value is
                            // read back from store.enabled on each composition.
                            Switch(checked = store.enabled(this@StoreSettingsScreen), onCheckedChange = { store.setEnabled(this@StoreSettingsScreen, it) })
                        }
                    }
                    // The download options take the store's id and title and appear only while the
                    // integration reads as enabled.
                    if (store.enabled(this@StoreSettingsScreen)) StoreDownloadOptions(store.id, store.title)
                }
            }
        }
    }
}
