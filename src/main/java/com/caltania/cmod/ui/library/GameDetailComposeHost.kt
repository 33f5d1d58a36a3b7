/*
 * Builds Android ComposeView hosts for the game detail screen, and renders that same screen as a
 * store page. Each entry point wraps GameDetailScreen. Extra, path-specific data reaches it
 * through composition locals rather than parameters: store fields, the Steam info panel, or an
 * artwork motion flag. The two view factories are static for Java callers and theme their content
 * with WinZTheme.
 */
package com.caltania.cmod.ui.library

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.caltania.cmod.MainActivity
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.steam.SteamGameInfoPanel
import com.caltania.cmod.steam.SteamGames
import com.caltania.cmod.ui.applyAppFullscreen
import com.caltania.cmod.ui.theme.WinZTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GameDetailComposeHost {
    /**
     * Marks the screen as a store page by providing true for LocalStoreDetail. It passes null
     * where create passes a fallback bitmap, and it shows the caller's brand in the subtitle slot.
     */
    @Composable
    fun StoreContent(title: String, brand: String, artwork: String?, favorite: Boolean, shortcut: Shortcut?, callbacks: GameDetailCallbacks, size: String?, installed: Boolean = true, executable: String? = "", installOptions: (@Composable () -> Unit)? = {}, information: @Composable () -> Unit) {
        CompositionLocalProvider(LocalStoreInformation provides information, LocalStoreSize provides size, LocalStoreDetail provides true, LocalStoreInstalled provides installed, LocalStoreExecutable provides executable, LocalStoreInstallOptions provides installOptions) {
            GameDetailScreen(title, brand, artwork, null, favorite, shortcut, callbacks)
        }
    }
    /**
     * The shortcut starts as null and appears only after the IO load finishes, so the first frames
     * render without it. The subtitle is always "Steam", and id goes to GameDetailScreen as an
     * extra argument.
     */
    @JvmStatic fun createSteam(context: Context, title: String, artwork: String?, id: Int, callbacks: GameDetailCallbacks): ComposeView = ComposeView(context).apply {
        // Keeps the composition across detach and reattach and disposes it only when the view
        // tree's lifecycle is destroyed.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent { WinZTheme {
            val version = SteamGames.version
            // Reload the shortcut off the main thread whenever the id or the Steam library version changes
            val shortcut by produceState<Shortcut?>(initialValue = null, key1 = id, key2 = version) { value = withContext(Dispatchers.IO) { SteamGames.shortcut(context, id) } }
            // Favorite comes from the "steam-settings" preferences under "favorite-<id>" and
            // defaults to false when unset.
            // The Steam game's info and achievements tiles sit where a store page shows its information.
            CompositionLocalProvider(LocalStoreInformation provides { SteamGameInfoPanel(id) }) {
                // The favorite flag is read during composition, so a later preference change shows
                // only after this content recomposes.
                GameDetailScreen(title, "Steam", artwork, null, context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE).getBoolean("favorite-$id", false), shortcut, callbacks, id)
            }
        } }
    }
    @JvmStatic fun create(context: Context, title: String, subtitle: String, artworkPath: String?, fallback: Bitmap?, favorite: Boolean, shortcut: Shortcut, callbacks: GameDetailCallbacks): ComposeView {
        (context as? MainActivity).applyAppFullscreen()
        return ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { WinZTheme {
                // Only this path supplies an artwork motion setting; the other two leave
                // LocalArtworkMotion at its default.
                CompositionLocalProvider(LocalArtworkMotion provides rememberArtworkMotionEnabled()) {
                    GameDetailScreen(title, subtitle, artworkPath, fallback, favorite, shortcut, callbacks)
                }
            } }
        }
    }
}
