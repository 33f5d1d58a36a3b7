package com.caltania.cmod.steam

import android.os.Bundle
import androidx.activity.compose.setContent
import com.caltania.cmod.ui.theme.WinZTheme

/** Hosts the Steam friends and chat screen opened from the library's "more" menu. */
class SteamFriendsActivity : ImmersiveSteamActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WinZTheme { StoreTheme { SteamFriendsScreen(::finish) } } }
    }
}
