/*
 * Builds the Library tab: a LibraryComposeHost gets three things: callbacks that send each item
 * path either to a local shortcut or to Steam, GOG or another store; a check for whether the Steam
 * filter is available; and a composable that supplies store items. Local shortcuts are reloaded
 * from ContainerManager on every resume, with favorites and last-played times read from the
 * "library" preferences. Opening a shortcut lays a game detail view over the list inside the same
 * FrameLayout, enables a Back callback and puts MainActivity into detail mode; hideDetail undoes
 * all three.
 */
package com.caltania.cmod

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.container.Shortcut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.caltania.cmod.gog.GogLibrary
import com.caltania.cmod.steam.SteamCredentials
import com.caltania.cmod.steam.SteamLibrary
import com.caltania.cmod.steam.SteamSession
import com.caltania.cmod.steam.SteamSettings
import com.caltania.cmod.steam.rememberSteamLibrary
import com.caltania.cmod.stores.LudashiStore
import com.caltania.cmod.stores.StoreSessions
import com.caltania.cmod.ui.ConfirmActionDialog
import com.caltania.cmod.ui.library.GameDetailCallbacks
import com.caltania.cmod.ui.library.GameDetailComposeHost
import com.caltania.cmod.ui.library.GameSavesComposeDialog
import com.caltania.cmod.ui.library.GameStatsLoader
import com.caltania.cmod.ui.library.HomeShortcuts
import com.caltania.cmod.ui.library.LibraryCallbacks
import com.caltania.cmod.ui.library.LibraryComposeHost
import com.caltania.cmod.ui.library.LibraryItem
import com.caltania.cmod.ui.library.steamLibraryFilterAvailable
import com.caltania.cmod.ui.shortcut.ShortcutSettingsComposeDialog
import com.caltania.cmod.ui.uiStr

/**
 * The Library tab: the shortcuts of every container and the stores' games in one pager. Open shows
 * a local game's page over the tab (a store game opens its store's page); Run starts the display.
 */
class ShortcutsFragment : Fragment() {
    private lateinit var host: LibraryComposeHost
    private lateinit var root: FrameLayout
    /**
     * The detail view currently shown over the list, or null.
     */
    private var detail: View? = null
    /**
     * Starts disabled, so Back reaches other handlers until a detail page is shown.
     */
    private val closeDetail = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = hideDetail()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        host = LibraryComposeHost(context, object : LibraryCallbacks {
            override fun onArtworkNeeded(path: String, kind: String) = when {
                SteamLibrary.appId(path) != null -> SteamLibrary.requestArtwork(context, path, kind)
                path.startsWith("gog://") -> GogLibrary.requestArt(context, path)
                else -> StoreSessions.requestArt(context, path)
            }

            override fun onOpen(path: String) {
                // A path that matches a shortcut file opens that shortcut's page; otherwise its
                // store handles it.
                shortcut(path)?.let(::showDetail) ?: openStoreGame(path)
            }

            override fun onRun(path: String) {
                shortcut(path)?.let(::run) ?: openStoreGame(path)
            }

            /** A path that is no shortcut is a store game: its store opens it. */
            fun openStoreGame(path: String) = when {
                SteamLibrary.appId(path) != null -> SteamLibrary.open(context, path)
                path.startsWith("gog://") -> GogLibrary.openGame(context, path)
                else -> StoreSessions.openGame(context, path)
            }
        }, { steamLibraryFilterAvailable(SteamSettings.enabled(context), SteamSession.signedIn, SteamCredentials.load(context) != null) }) { storeItems() }
        // Loads GOG's installed games (and its cached library) for the tab, as the GOG screen does.
        GogLibrary.open(context)
        // Tied to the view lifecycle, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, closeDetail)
        root = FrameLayout(context).apply { addView(host.createView()) }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up shortcuts, favorites and play times changed on other
        // screens.
        reload()
    }

    private fun reload() {
        val context = requireContext()
        val prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE)
        host.submitList(
            ContainerManager(context).loadShortcuts().map { shortcut ->
                val path = shortcut.file.path
                // Both the key and the path are the shortcut file path, which shortcut(path) later
                // matches; last played is 0 when no stats exist.
                LibraryItem(path, path, shortcut.name, shortcut.container.name, null, null, null, null,
                    prefs.getBoolean("favorite:$path", false), GameStatsLoader.load(context, shortcut)?.lastPlayedMillis ?: 0L)
            },
        )
    }

    /** The games of the main library that Steam, GOG and each store give. */
    @Composable
    private fun storeItems(): List<LibraryItem> {
        val context = requireContext()
        val steam = rememberSteamLibrary(context, SteamSession.library, SteamSettings.enabled(context), mainLibraryOnly = true)
        val gog = GogLibrary.state.collectAsState().value
        val gogItems = remember(gog) { GogLibrary.items(context, gog, mainLibraryOnly = true) }
        // Steam items come first, then GOG, then each LudashiStore entry in declaration order;
        // remember, keyed on each store's snapshot, rebuilds that store's list only when its state
        // changes.
        return steam + gogItems + LudashiStore.entries.flatMap { store ->
            val snapshot = StoreSessions.state(store).collectAsState().value
            remember(snapshot) { StoreSessions.items(context, store, snapshot, mainLibraryOnly = true) }
        }
    }

    /**
     * Reloads all shortcuts on each lookup, so a shortcut deleted since the last reload gives null
     * and the path is treated as a store game.
     */
    private fun shortcut(path: String): Shortcut? =
        ContainerManager(requireContext()).loadShortcuts().firstOrNull { it.file.path == path }

    private fun run(shortcut: Shortcut) {
        // The play is recorded before the display activity starts.
        GameStatsLoader.recordPlay(requireContext(), shortcut)
        startActivity(
            Intent(requireContext(), XServerDisplayActivity::class.java)
                .putExtra("container_id", shortcut.container.id)
                .putExtra("shortcut_path", shortcut.file.path)
                .putExtra("shortcut_name", shortcut.name),
        )
    }

    private fun showDetail(shortcut: Shortcut) {
        val context = requireContext()
        val favoriteKey = "favorite:${shortcut.file.path}"
        val prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE)
        val view = GameDetailComposeHost.create(context, shortcut.name, shortcut.container.name, null, null, prefs.getBoolean(favoriteKey, false), shortcut, object : GameDetailCallbacks {
            override fun onFavorite(favorite: Boolean) {
                prefs.edit().putBoolean(favoriteKey, favorite).apply()
                reload()
            }

            override fun onPlay() = run(shortcut)

            override fun onOpenContainer() {
                startActivity(Intent(context, XServerDisplayActivity::class.java).putExtra("container_id", shortcut.container.id))
            }

            override fun onSaves() = GameSavesComposeDialog.show(this@ShortcutsFragment, shortcut)

            override fun onConfigure() = ShortcutSettingsComposeDialog.show(this@ShortcutsFragment, shortcut)

            override fun onRemove() = ConfirmActionDialog.show(
                this@ShortcutsFragment,
                uiStr(R.string.ui_remove_shortcut_title),
                uiStr(R.string.do_you_want_to_remove_this_shortcut),
                uiStr(R.string.remove),
                Runnable { check(shortcut.file.delete()) { uiStr(R.string.shortcut_not_available) } },
            ) {
                // The page is closed before the reload so the removed game is no longer shown over
                // the list.
                hideDetail()
                reload()
                Toast.makeText(context, uiStr(R.string.ui_shortcut_removed), Toast.LENGTH_SHORT).show()
            }

            override fun onHome() {
                // A null result from pin is reported as the shortcut being unavailable.
                if (HomeShortcuts.pin(requireActivity(), shortcut) == null) Toast.makeText(context, uiStr(R.string.shortcut_not_available), Toast.LENGTH_SHORT).show()
            }
        })
        // Any previous detail view is removed first, so at most one sits over the list.
        detail?.let(root::removeView)
        detail = view
        root.addView(view)
        // Back now closes this page instead of leaving the tab.
        closeDetail.isEnabled = true
        (activity as? MainActivity)?.setDetailMode(true)
    }

    private fun hideDetail() {
        // Removing the view and disabling the callback hands Back to other handlers again; leaving
        // detail mode unlocks the drawer and shows the toolbar and bottom navigation.
        detail?.let(root::removeView)
        detail = null
        closeDetail.isEnabled = false
        (activity as? MainActivity)?.setDetailMode(false)
    }
}
