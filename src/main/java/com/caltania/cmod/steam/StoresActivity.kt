package com.caltania.cmod.steam

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.gog.GogSettings
import com.caltania.cmod.gog.GogSettingsActivity
import com.caltania.cmod.stores.LudashiStore
import com.caltania.cmod.stores.StoreActivity
import com.caltania.cmod.stores.StoreSettingsScreen
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr

/**
 * The stores hub opened from Settings → Stores: one section per store with its state, the
 * integration switch and the settings gear. GOG and Steam are drawn by StoreSectionContent, the
 * Ludashi stores (itch.io) by a row of the same shape that opens StoreActivity.
 */
class StoresActivity : ImmersiveSteamActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WinZTheme { Screen() } }
    }

    @Composable
    private fun Screen() {
        // A blank message hides the error line; a refused switch change writes its reason here.
        val error = remember { mutableStateOf("") }
        Column(Modifier.fillMaxSize().storeBackground().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { finish() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                Text(uiStr(R.string.steam_ui_stores), style = MaterialTheme.typography.titleLarge)
            }
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // enabled() reads each store's revision state, so a switch change redraws its section.
            StoreSection { StoreSectionContent(this@StoresActivity, GogSettings.enabled(this@StoresActivity), GogSettingsActivity::class.java, true, error)(this) }
            StoreSection { StoreSectionContent(this@StoresActivity, SteamSettings.enabled(this@StoresActivity), StoreSettingsActivity::class.java, false, error)(this) }
            LudashiStore.entries.forEach { store -> StoreSection { LudashiStoreRow(store) } }
        }
    }

    @Composable
    private fun LudashiStoreRow(store: LudashiStore) {
        val enabled = store.enabled(this)
        // Like the GOG and Steam rows: an enabled store opens its library, a disabled one its settings.
        Row(Modifier.fillMaxWidth().clickable { startActivity(Intent(this, if (enabled) StoreActivity::class.java else StoreSettingsScreen::class.java).putExtra("store", store.id)) }.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(store.icon), null, Modifier.size(52.dp), tint = Color.Unspecified)
            Column(Modifier.weight(1f)) {
                Text(store.title, style = MaterialTheme.typography.titleLarge)
                Text(uiStr(if (enabled) R.string.steam_ui_account_downloads else R.string.gog_integration_disabled), style = MaterialTheme.typography.bodySmall)
            }
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(uiStr(R.string.store_integration, store.title), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Switch(checked = enabled, onCheckedChange = { store.setEnabled(this@StoresActivity, it) })
            IconButton(onClick = { startActivity(Intent(this@StoresActivity, StoreSettingsScreen::class.java).putExtra("store", store.id)) }) { Icon(Icons.Outlined.Settings, null) }
        }
    }
}
