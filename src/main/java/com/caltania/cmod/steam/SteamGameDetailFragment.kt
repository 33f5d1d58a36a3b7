/*
 * Builds a full-screen detail page for one Steam app, identified by the integer stored in the
 * fragment's arguments, and routes each button on that page to the Steam launch, configuration,
 * saves, home-shortcut and uninstall helpers. Play either prepares an already configured shortcut
 * on the IO dispatcher and opens XServerDisplayActivity, or shows a setup card laid over the
 * activity's content root. The configuring and preparing flags, SteamSession.gameActive and the
 * app's mode status together keep launches, setups and mode switches from overlapping. Results
 * that arrive from background work are acted on only while the fragment is still added.
 */
package com.caltania.cmod.steam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.ui.ConfirmActionDialog
import com.caltania.cmod.ui.library.GameDetailComposeHost
import com.caltania.cmod.ui.library.GameSavesComposeDialog
import com.caltania.cmod.ui.library.HomeShortcuts
import com.caltania.cmod.ui.library.SteamDetailCallbacks
import com.caltania.cmod.ui.shortcut.ShortcutSettingsComposeDialog
import com.caltania.cmod.ui.theme.ThemedDialogSurface
import com.caltania.cmod.ui.theme.WinZOverlayTheme
import com.caltania.cmod.ui.theme.dialogScrimColor
import com.caltania.cmod.ui.uiStr
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Steam game details page, opened as a full-screen fragment.
class SteamGameDetailFragment : Fragment() {
    /**
     * True while onConfigure's background lookup runs. The job's completion handler clears it
     * whether the job succeeded, failed or was cancelled, so taps made in the meantime are
     * ignored.
     */
    private var configuring = false
    /**
     * True from the start of a configured launch until its coroutine ends. setupPlay and
     * onSteamMode also return early while it is set.
     */
    private var preparing = false

    /**
     * The title comes from the name in the app's "common" block, with a fallback when that name is
     * missing or blank, so app 440 with no name shows "Steam 440".
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View {
        val context = requireContext()
        val id = appId
        // common is null when the info has no "common" object, and the safe call with orEmpty
        // sends that case to the same title fallback.
        val common = SteamGames.info(context, id).optJSONObject("common")
        val title = common?.optString("name").orEmpty().ifBlank { "Steam $id" }
        // Request the banner artwork for the header; it is read from the cache file below.
        SteamLibrary.requestArtwork(context, "steam://$id", "banner")
        // Only the path string is passed on, whether or not the file exists yet.
        val bannerFile = File(context.cacheDir, "steam-art/$id-banner.jpg")

        return GameDetailComposeHost.createSteam(
            context,
            title,
            bannerFile.path,
            id,
            object : SteamDetailCallbacks {
                // The fast path needs both an existing shortcut and a configured game. Any other
                // case opens the setup card in play mode.
                override fun onPlay() {
                    val shortcut = SteamGames.shortcut(context, id)
                    if (shortcut != null && SteamGames.configured(context, id)) {
                        // A sign-in problem means Steam is disabled entirely, or the app is in
                        // RealSteam mode with no stored credentials. Other modes need no
                        // credentials.
                        val signInIssue = !SteamSettings.enabled(context) ||
                            (SteamSettings.mode(context, id) == "RealSteam" &&
                                SteamCredentials.load(context) == null)
                        if (signInIssue) {
                            notice(uiStr(R.string.steam_ui_enable_signin))
                            return
                        }
                        if (SteamNativeCloud.busy) {
                            notice(uiStr(R.string.steam_native_cloud_busy))
                            return
                        }
                        // Extra taps are dropped silently while a launch is being prepared, a game
                        // is running or a mode switch is busy.
                        if (preparing || SteamSession.gameActive) return
                        if (SteamLaunch.modeStatus(id)?.busy == true) return
                        // The flag is set on the main thread before the coroutine starts, so a
                        // second tap sees it at once.
                        preparing = true
                        val job = viewLifecycleOwner.lifecycleScope.launch {
                            // runCatching turns any exception from prepareConfigured into a failed
                            // Result. Its message, or an empty string if it has none, is shown as
                            // a toast.
                            val result = withContext(Dispatchers.IO) {
                                runCatching {
                                    SteamLaunch.prepareConfigured(
                                        context,
                                        shortcut,
                                        SteamSettings.mode(context, id),
                                    )
                                }
                            }
                            preparing = false
                            // Back on the main thread the fragment may already be detached, and
                            // starting an activity or showing a toast requires it to be attached.
                            if (!isAdded) return@launch
                            result.onSuccess { prepared ->
                                startActivity(
                                    Intent(context, XServerDisplayActivity::class.java)
                                        .putExtra("container_id", prepared.container.id)
                                        .putExtra("shortcut_path", prepared.file.path)
                                        .putExtra("shortcut_name", title),
                                )
                            }
                            result.onFailure { notice(it.message.orEmpty()) }
                        }
                        // The completion handler also runs when the view's lifecycle scope cancels
                        // the job, which resets the flag in a case the body's own reset never
                        // reaches.
                        job.invokeOnCompletion { preparing = false }
                    } else {
                        setupPlay(true)
                    }
                }

                override fun onSteamExecutable() {
                    setupPlay(false)
                }

                // For an unconfigured game, only the preference is stored. For a configured game,
                // switchMode runs only when the shortcut's steamLaunchMode extra or the stored
                // setting differs from the chosen mode, so choosing the current mode does nothing.
                override fun onSteamMode(mode: String) {
                    if (preparing || SteamSession.gameActive || SteamLaunch.modeStatus(id)?.busy == true) return
                    val shortcut = SteamGames.shortcut(context, id)
                    if (shortcut == null || shortcut.getExtra("steamConfigured") != "1") {
                        // Not configured yet: just remember the chosen mode.
                        SteamSettings.setMode(context, id, mode)
                        SteamGames.changed()
                    } else if (shortcut.getExtra("steamLaunchMode") != mode || SteamSettings.mode(context, id) != mode) {
                        // The switch is given the application context. Its error callback shows a
                        // toast only if the fragment is still added.
                        SteamLaunch.switchMode(context.applicationContext, shortcut, mode) { error ->
                            if (isAdded) notice(error)
                        }
                    }
                }

                // While a game is running, this refuses with a notice. Repeated taps during a
                // lookup or a busy mode switch are ignored silently.
                override fun onConfigure() {
                    if (SteamSession.gameActive) {
                        notice(uiStr(R.string.steam_ui_exit_configure))
                        return
                    }
                    if (configuring || SteamLaunch.modeStatus(id)?.busy == true) return
                    configuring = true
                    val job = viewLifecycleOwner.lifecycleScope.launch {
                        val result = withContext(Dispatchers.IO) {
                            runCatching {
                                // An existing shortcut is reused as is. Otherwise a draft is
                                // created in a chosen container, and having no containers at all
                                // becomes a failure whose message asks the user to create one.
                                SteamGames.shortcut(context, id) ?: run {
                                    val containers = ContainerManager(context).containers
                                    if (containers.isEmpty()) {
                                        throw IllegalStateException(uiStr(R.string.steam_ui_create_container))
                                    }
                                    // The stored container id defaults to -1 when no preference
                                    // was saved. If no container has the stored id, the first
                                    // container is used.
                                    val preferred = context
                                        .getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
                                        .getInt("steam-container-$id", -1)
                                    // With containers 1 and 3, a stored 3 picks container 3, while
                                    // a stored 7 falls back to container 1.
                                    val container = containers.firstOrNull { it.id == preferred } ?: containers.first()
                                    SteamGames.draft(context, id, container)
                                }
                            }
                        }
                        if (!isAdded) return@launch
                        result.onSuccess { shortcut ->
                            ShortcutSettingsComposeDialog.show(this@SteamGameDetailFragment, shortcut)
                        }
                        result.onFailure { notice(it.message.orEmpty()) }
                    }
                    job.invokeOnCompletion { configuring = false }
                }

                override fun onOpenContainer() {
                    val existing = SteamGames.shortcut(context, id)
                    if (existing == null) {
                        notice(uiStr(R.string.steam_ui_choose_container))
                        return
                    }
                    startActivity(
                        Intent(context, XServerDisplayActivity::class.java)
                            .putExtra("container_id", existing.container.id),
                    )
                }

                // This has no busy guard, and when no shortcut exists its draft always goes into
                // the first container rather than the stored preference.
                override fun onSaves() {
                    viewLifecycleOwner.lifecycleScope.launch {
                        val result = withContext(Dispatchers.IO) {
                            runCatching {
                                SteamGames.shortcut(context, id) ?: run {
                                    val container = ContainerManager(context).containers.firstOrNull()
                                        ?: throw IllegalStateException(uiStr(R.string.steam_ui_create_container))
                                    SteamGames.draft(context, id, container)
                                }
                            }
                        }
                        // RealSteam mode opens the Steam cloud status for the app. Every other
                        // mode opens the local saves dialog for the shortcut.
                        result.onSuccess { shortcut ->
                            if (SteamSettings.mode(context, id) == "RealSteam") {
                                SteamCloud.showStatus(this@SteamGameDetailFragment, id, shortcut)
                            } else {
                                GameSavesComposeDialog.show(this@SteamGameDetailFragment, shortcut)
                            }
                        }
                        result.onFailure { notice(it.message.orEmpty()) }
                    }
                }

                // The flag is stored as "favorite-<id>" in the same "steam-settings" preferences
                // that hold the container choice. SteamGames.changed() is then called, as after a
                // mode change.
                override fun onFavorite(favorite: Boolean) {
                    val prefs = context.getSharedPreferences("steam-settings", Context.MODE_PRIVATE)
                    prefs.edit().putBoolean("favorite-$id", favorite).apply()
                    SteamGames.changed()
                }

                // Only configured shortcuts are pinned to the home screen. A missing shortcut and
                // an unconfigured one get the same notice.
                override fun onHome() {
                    val shortcut = SteamGames.shortcut(context, id)
                    if (shortcut == null) {
                        notice(uiStr(R.string.steam_ui_configure_game_first))
                        return
                    }
                    if (SteamGames.configured(context, id)) {
                        HomeShortcuts.pin(requireActivity(), shortcut)
                    } else {
                        notice(uiStr(R.string.steam_ui_configure_game_first))
                    }
                }

                // Ignored while a mode switch is busy. The first block is the action confirmed in
                // the dialog, and the trailing block runs after it.
                override fun onRemove() {
                    if (SteamLaunch.modeStatus(id)?.busy == true) return
                    ConfirmActionDialog.show(
                        this@SteamGameDetailFragment,
                        uiStr(R.string.steam_ui_uninstall),
                        uiStr(R.string.steam_ui_uninstall_confirm, title),
                        uiStr(R.string.steam_ui_uninstall),
                        {
                            // Runs the uninstall through SteamSession.work and waits for it,
                            // rethrowing its failure.
                            val future = CompletableFuture<Unit>()
                            SteamSession.work {
                                runCatching { SteamGames.uninstall(context, id) }
                                    .onSuccess { future.complete(Unit) }
                                    .onFailure { future.completeExceptionally(it) }
                            }
                            try {
                                // get() blocks whichever thread runs this block until
                                // SteamSession.work has finished the uninstall.
                                future.get()
                            } catch (e: ExecutionException) {
                                // Unwrapping lets the dialog see the uninstall's own exception.
                                // The wrapper itself is thrown only when it carries no cause.
                                throw e.cause ?: e
                            }
                        },
                    ) {
                        SteamGames.changed()
                        // Inside MainActivity the page is popped off the back stack. Any other
                        // host activity is finished instead.
                        if (activity is MainActivity) parentFragmentManager.popBackStack() else activity?.finish()
                    }
                }
            }
        )
    }

    /**
     * requireContext throws once the fragment is detached, which is why the asynchronous callers
     * check isAdded before calling this.
     */
    private fun notice(text: String) {
        Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
    }

    // Shows the Play setup card as an overlay on the activity's content root
    // until it is confirmed or cancelled.
    private fun setupPlay(play: Boolean) {
        // The same guards as the launch path apply, so the card never opens during a launch, a
        // running game or a busy mode switch.
        if (SteamSession.gameActive || preparing) return
        if (SteamLaunch.modeStatus(appId)?.busy == true) return
        val root = requireActivity().findViewById<ViewGroup>(android.R.id.content)
        // The tag lookup keeps a second tap from stacking another card over one that is already
        // shown.
        if (root.findViewWithTag<View>("steam-play-setup") != null) return
        val context = requireContext()
        val id = appId
        val overlay = ComposeView(context)
        overlay.tag = "steam-play-setup"
        // The composition is disposed before the view is removed, so the card's Compose state does
        // not outlive the view.
        fun dismiss() {
            overlay.disposeComposition()
            root.removeView(overlay)
        }
        overlay.setContent {
            WinZOverlayTheme {
                // Back closes the card instead of leaving the detail page.
                BackHandler { dismiss() }
                // Tapping the scrim anywhere outside the card dismisses it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(dialogScrimColor)
                        .clickable { dismiss() }
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    ThemedDialogSurface(modifier = Modifier.clickable { /* swallow clicks inside the card */ }) {
                        // With play true, a confirmed shortcut is launched straight away. With
                        // play false, which comes from onSteamExecutable, confirming only closes
                        // the card.
                        SteamPlaySetup(
                            id = id,
                            play = play,
                            done = { shortcut ->
                                dismiss()
                                if (play) {
                                    startActivity(
                                        Intent(requireContext(), XServerDisplayActivity::class.java)
                                            .putExtra("container_id", shortcut.container.id)
                                            .putExtra("shortcut_path", shortcut.file.path)
                                            .putExtra("shortcut_name", SteamGames.displayName(shortcut)),
                                    )
                                }
                            },
                            dismiss = { dismiss() },
                        )
                    }
                }
            }
        }
        // The overlay is added last, full size, so it draws above the rest of the content root.
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Only a MainActivity host switches into detail mode and hides its bottom navigation and
     * toolbar. Other host activities are left unchanged.
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.apply {
            setDetailMode(true)
            setBottomNavigationVisible(false)
            setMainToolbarVisible(false)
        }
    }

    companion object {
        /**
         * The app id goes into the arguments under "appId", where the appId property reads it
         * back.
         */
        fun newInstance(appId: Int): SteamGameDetailFragment =
            SteamGameDetailFragment().apply { arguments = Bundle().apply { putInt("appId", appId) } }
    }

    /**
     * The id is read from the arguments on every access. requireArguments throws if the fragment
     * was created without them, and newInstance is what supplies them.
     */
    private val appId: Int
        get() = requireArguments().getInt("appId")
}
