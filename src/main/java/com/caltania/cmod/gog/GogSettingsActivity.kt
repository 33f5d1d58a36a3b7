/*
 * Shows a scrolling Compose screen with a back button, a title, an error line and the GOG
 * integration switch. While integration is on, it also shows the shared store download options for
 * "gog". The switch and the options section read GogSettings.enabled while the content composes. A
 * change calls GogSettings.setEnabled; the message of any exception it throws becomes the error
 * text, and a call that succeeds clears the text.
 */
package com.caltania.cmod.gog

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.steam.ImmersiveSteamActivity
import com.caltania.cmod.steam.StoreSection
import com.caltania.cmod.steam.storeBackground
import com.caltania.cmod.stores.StoreDownloadOptions
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr

/**
 * GOG settings, opened by the GOG screen's menu, the hub's gear and in place of a disabled GOG
 * screen: the integration switch and, while enabled, the store download options.
 */
class GogSettingsActivity : ImmersiveSteamActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WinZTheme {
                // setEnabled refuses while a download runs; its reason shows here.
                val error = remember { mutableStateOf("") }
                // verticalScroll comes before padding, so the padding belongs to the scrolled
                // content and moves with it.
                Column(Modifier.fillMaxSize().storeBackground().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Back only finishes this activity, returning to whichever screen opened
                        // it.
                        IconButton(onClick = { finish() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                        Text(uiStr(R.string.gog_settings), style = MaterialTheme.typography.titleLarge)
                    }
                    // isNotBlank hides the line for an empty message, including an exception with
                    // a null message, which orEmpty turns into "".
                    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
                    StoreSection {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(uiStr(R.string.store_integration, "GOG"), Modifier.weight(1f))
                            // runCatching turns a refusal into text instead of a crash. A
                            // successful call yields no exception, which writes "" and clears the
                            // previous error.
                            Switch(checked = GogSettings.enabled(this@GogSettingsActivity), onCheckedChange = {
                                error.value = runCatching { GogSettings.setEnabled(this@GogSettingsActivity, it) }.exceptionOrNull()?.message.orEmpty()
                            })
                        }
                    }
                    // The download options are composed only while integration reads as enabled.
                    if (GogSettings.enabled(this@GogSettingsActivity)) StoreDownloadOptions("gog", "GOG")
                }
            }
        }
    }
}
