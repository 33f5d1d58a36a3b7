package com.caltania.cmod.steam

import android.os.Bundle
import androidx.activity.compose.setContent

/** Steam settings: enable, download folder, features and download speed. */
class StoreSettingsActivity : ImmersiveSteamActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { StoreTheme { StoreSettingsContent(this).Content() } }
    }
}
