/*
 * Coordinates Steam cloud save syncing with a launcher inside a Wine container by exchanging small
 * key=value text files in the container's drive_c folder. begin clears old exchange files, then
 * watches the folder and activity resumes, re-reading the status and conflict files on each
 * wake-up. It shows conflict or sync-failure dialogs and writes their answers back through
 * temp-file renames. awaitShutdown asks the launcher to stop, waits up to 75 seconds and caches
 * the final report per account, container and app. panel mounts every dialog as a tagged Compose
 * view on the activity's content root, one view per tag.
 */
package com.caltania.cmod.steam

import android.content.Context
import android.os.FileObserver
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.caltania.cmod.R
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.container.Shortcut
import com.caltania.cmod.ui.library.GameSavesComposeDialog
import com.caltania.cmod.ui.theme.WinZTheme
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

object SteamCloud {
    /**
     * One parsed status report; synchronized is true only when state equals 2.
     */
    internal data class Report(val id:Int, val phase:String, val state:Int, val transfers:Int) {
        val synchronized get() = state == 2
    }

    /**
     * Keeps lines containing '=' and maps the text before the first '=' to the rest, so a later
     * duplicate key replaces an earlier one. A missing key, a non-integer number, an appid of 0 or
     * less, a phase other than launch or exit, or negative transfers throws inside runCatching and
     * gives null. For example "appid=10\nphase=exit\nstate=2\ntransfers=3" gives a synchronized
     * Report.
     */
    internal fun parse(text:String):Report? = runCatching {
        val values = text.lineSequence().filter { it.contains('=') }.associate { it.substringBefore('=') to it.substringAfter('=') }
        Report(values.getValue("appid").toInt().also { require(it > 0) },
               values.getValue("phase").also { require(it in listOf("launch","exit")) },
               values.getValue("state").toInt(),
               values.getValue("transfers").toInt().also { require(it >= 0) })
    }.getOrNull()

    private fun drive(shortcut:Shortcut) = File(shortcut.container.rootDir, ".wine/drive_c")

    /**
     * Cache path keyed by the saved credential id (0 when absent), the container id and the app
     * id, e.g. steam-cloud/0/5-10.txt for container 5 and app 10 with no credentials.
     */
    private fun cached(context:Context, id:Int, shortcut:Shortcut) =
        File(context.filesDir, "steam-cloud/${SteamCredentials.load(context)?.optLong("id") ?: 0L}/${shortcut.container.id}-$id.txt")

    // true = uses cloud, false = confirmed no cloud, null = unknown
    internal fun supportsCloud(info:JSONObject):Boolean? {
        // Returns true on the first match among: category_23 equal to "1", a positive ufs quota or
        // maxnumfiles, or a non-empty savefiles object. A firm false needs both common and depots
        // present; otherwise the answer is null.
        val common = info.optJSONObject("common")
        val category23 = common?.optJSONObject("category")?.optString("category_23")
        if (category23 == "1") return true
        val ufs = info.optJSONObject("ufs")
        if (ufs != null) {
            if (ufs.optLong("quota") > 0L || ufs.optLong("maxnumfiles") > 0L) return true
            if ((ufs.optJSONObject("savefiles")?.length() ?: 0) > 0) return true
        }
        if (common == null || !info.has("depots")) return null
        return false
    }

    /**
     * Deletes all seven exchange files even when disabled, so a stale answer, status or ready flag
     * from an earlier run is never read as current. Watching starts only for a ComponentActivity,
     * and a non-integer steamAppId throws before anything launches.
     */
    fun begin(context:Context, shortcut:Shortcut, enabled:Boolean = true) {
        val root = drive(shortcut)
        listOf("ludashi-steam-cloud-launch-answer.txt","ludashi-steam-cloud-status.txt","ludashi-steam-cloud-conflict.txt",
               "ludashi-steam-cloud-conflict-answer.txt","ludashi-steam-shutdown-complete.txt",
               "ludashi-steam-launcher-ready.txt","ludashi-launcher.shutdown")
            .forEach { File(root,it).delete() }
        if (!enabled) return
        val host = context as? ComponentActivity ?: return
        val id = shortcut.getExtra("steamAppId").toInt()
        val cache = cached(context, id, shortcut)
        host.runOnUiThread { host.lifecycleScope.launch {
            // A conflated channel folds bursts of file events and resumes into one pending
            // wake-up, so each burst causes one re-read.
            val statePulse = Channel<Unit>(Channel.CONFLATED)
            val watcher = object : FileObserver(root.path, FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO) {
                override fun onEvent(event:Int,path:String?) {
                    // FileObserver reports paths relative to the watched folder. CLOSE_WRITE
                    // covers direct writes and MOVED_TO covers rename-into-place.
                    if (path == "ludashi-steam-cloud-status.txt" || path == "ludashi-steam-cloud-conflict.txt") statePulse.trySend(Unit)
                }
            }
            val lifecycleObserver = LifecycleEventObserver { _,event ->
                if (event == Lifecycle.Event.ON_RESUME) statePulse.trySend(Unit)
            }
            watcher.startWatching()
            host.lifecycle.addObserver(lifecycleObserver)
            // The first pulse reads any status that already exists before a file event arrives.
            statePulse.trySend(Unit)
            // shown is the last status text read. lastErrorState is the status last considered for
            // the error dialog. cloudWasRetried silences error dialogs after continue.
            // conflictHandled stops a conflict dialog from reappearing while the conflict file
            // still names this app.
            var shown = ""
            var lastErrorState = ""; var cloudWasRetried = false; var conflictHandled = false
            // The answer is written to a .tmp file and then renamed, so the launcher never sees a
            // half-written answer. The dialog closes only if the rename succeeded; otherwise a
            // toast appears and the dialog stays up for another try.
            suspend fun answerConflict(answer:String, close:() -> Unit) {
                val answered = withContext(Dispatchers.IO) { runCatching {
                    val temporary = File(root,"ludashi-steam-cloud-conflict-answer.tmp")
                    temporary.writeText(answer)
                    check(temporary.renameTo(File(root,"ludashi-steam-cloud-conflict-answer.txt")))
                } }
                if (answered.isSuccess) close()
                answered.onFailure { Toast.makeText(host,uiStr(R.string.steam_cloud_pending),Toast.LENGTH_LONG).show() }
            }
            // After a successful write, retry clears lastErrorState so the same status text can
            // prompt again, and other answers remember it. continue silences later error dialogs,
            // and cancel also makes an XServerDisplayActivity host exit.
            suspend fun answerSyncError(status:String, answer:String, close:() -> Unit) {
                val answered = withContext(Dispatchers.IO) { runCatching {
                    val temporary = File(root,"ludashi-steam-cloud-launch-answer.tmp")
                    temporary.writeText(answer)
                    check(temporary.renameTo(File(root,"ludashi-steam-cloud-launch-answer.txt")))
                } }
                if (answered.isSuccess) {
                    cloudWasRetried = answer == "continue"
                    lastErrorState = if (answer == "retry") "" else status
                    close()
                    if (answer == "cancel") (host as? XServerDisplayActivity)?.exitSteamLaunchFailure()
                }
                answered.onFailure { Toast.makeText(host,uiStr(R.string.steam_cloud_pending),Toast.LENGTH_LONG).show() }
            }
            // The loop runs until the scope is cancelled; finally then stops the watcher, removes
            // the observer and closes the channel.
            try { for (signal in statePulse) {
                val (status,conflicted) = withContext(Dispatchers.IO) {
                    val value = runCatching { File(root,"ludashi-steam-cloud-status.txt").readText() }.getOrDefault("")
                    // Only a changed status that parses and names this app is cached; a write
                    // failure is logged and the loop goes on.
                    if (value != shown) parse(value)?.takeIf { it.id == id }?.let {
                        runCatching { cache.parentFile?.mkdirs(); cache.writeText(value) }
                            .onFailure { Log.w("SteamCloud","Cannot cache sync result",it) }
                    }
                    value to runCatching {
                        // A conflict means some line is exactly appid=<id>; a missing file counts
                        // as no conflict.
                        File(root,"ludashi-steam-cloud-conflict.txt").useLines { lines -> "appid=$id" in lines }
                    }.getOrDefault(false)
                }
                // Once the conflict file stops naming this app, the flag resets so a later
                // conflict prompts again.
                shown = status; if (!conflicted) conflictHandled = false
                // While the activity is not started, the files are still read but no dialogs
                // appear; the ON_RESUME pulse brings them back.
                if (!host.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) continue
                if (conflicted && !conflictHandled) {
                    // Dismissing counts as cancel. Because panel ignores an existing tag, repeated
                    // pulses cannot stack a second dialog.
                    panel(host,"steam-cloud-conflict") { close -> AlertDialog(
                        onDismissRequest = { host.lifecycleScope.launch { answerConflict("cancel", close) } },
                        confirmButton = { TextButton({ host.lifecycleScope.launch { answerConflict("cloud", close) } }) {
                            Text(uiStr(R.string.steam_cloud_conflict_cloud)) } },
                        dismissButton = { TextButton({ host.lifecycleScope.launch { answerConflict("local", close) } }) {
                            Text(uiStr(R.string.steam_cloud_conflict_local)) } },
                        title = { Text(uiStr(R.string.steam_cloud_conflict_title)) },
                        text = { Text(uiStr(R.string.steam_cloud_conflict_message)) }) }
                    conflictHandled = true
                }
                // Prompts only for a launch-phase report for this app whose state is outside 0, 2,
                // 3, 5 and 7, and only when the text differs from lastErrorState. For example,
                // state=4 prompts once; an identical re-read then matches lastErrorState and is
                // skipped.
                if (!cloudWasRetried && status != lastErrorState) parse(status)?.takeIf { report -> report.id == id && report.phase == "launch" && report.state !in listOf(0,2,3,5,7) }?.let { panel(host,"steam-cloud-error") { close -> AlertDialog(
                    onDismissRequest = { host.lifecycleScope.launch { answerSyncError(status, "cancel", close) } },
                    confirmButton = { TextButton({ host.lifecycleScope.launch { answerSyncError(status, "continue", close) } }) {
                        Text(uiStr(R.string.steam_cloud_sync_failure_continue)) } },
                    dismissButton = {
                        TextButton({ host.lifecycleScope.launch { answerSyncError(status, "retry", close) } }) {
                            Text(uiStr(R.string.steam_cloud_sync_failure_retry))
                        }
                        TextButton({ host.lifecycleScope.launch { answerSyncError(status, "cancel", close) } }) {
                            Text(uiStr(R.string.steam_cloud_sync_failure_cancel))
                        }
                    },
                    title = { Text(uiStr(R.string.steam_cloud_sync_failure_title)) },
                    text = { Text(uiStr(R.string.steam_cloud_sync_failure_message)) }) } }
                // Recording every status means each distinct status text is offered at most once,
                // unless retry clears it.
                lastErrorState = status
            } } finally { watcher.stopWatching(); host.lifecycle.removeObserver(lifecycleObserver); statePulse.close() }
        } }
        }

    /**
     * Acts only for RealSteam shortcuts that have an app id and whose launcher wrote the ready
     * file. It blocks the calling thread for up to 75 seconds.
     */
    @JvmStatic fun awaitShutdown(context:Context, shortcut:Shortcut?) {
        if (shortcut == null || shortcut.getExtra("steamAppId").isBlank()
                || shortcut.getExtra("steamLaunchMode") != "RealSteam") return
        val root = drive(shortcut)
        if (!File(root,"ludashi-steam-launcher-ready.txt").isFile) return
        runCatching {
            File(root,"ludashi-launcher.shutdown").writeText("shutdown")
            // Polls every 100 ms on elapsedRealtime, which wall-clock changes do not shift, until
            // the completion file appears or 75000 ms pass.
            val deadline = SystemClock.elapsedRealtime()+75_000
            while (!File(root,"ludashi-steam-shutdown-complete.txt").exists() && SystemClock.elapsedRealtime() < deadline) Thread.sleep(100)
            val report = File(root,"ludashi-steam-cloud-status.txt"); val id = shortcut.getExtra("steamAppId").toInt()
            // A completed shutdown copies the report over the cache. A timeout instead writes an
            // exit report with state -1, which parse still accepts. Any I/O or number error is
            // only logged.
            if (report.isFile) parse(report.readText())?.takeIf { it.id == id }?.let {
                val cache = cached(context, id, shortcut); cache.parentFile?.mkdirs()
                if (File(root,"ludashi-steam-shutdown-complete.txt").isFile) report.copyTo(cache, true)
                else cache.writeText("appid=$id\nphase=exit\nstate=-1\ntransfers=0\n")
            }
        }.onFailure { Log.w("SteamCloud","Graceful shutdown did not complete",it) }
    }

    /**
     * Same panel as showNative, plus an action that closes it and then opens the saves dialog.
     */
    fun showStatus(fragment:Fragment, id:Int, shortcut:Shortcut) {
        val host = fragment.requireActivity()
        panel(host,"steam-cloud-status") { close -> SteamNativeCloudPanel(id,shortcut.container,close) {
            close(); GameSavesComposeDialog.show(fragment,shortcut)
        } }
    }
    fun showNative(fragment:Fragment, id:Int, shortcut:Shortcut) {
        val host = fragment.requireActivity()
        panel(host,"steam-native-cloud") { close -> SteamNativeCloudPanel(id,shortcut.container,close) }
    }

    /**
     * Attached to android.R.id.content, with the tag preventing duplicates. close disposes the
     * composition before removing the view, and destroying the view tree's lifecycle also disposes
     * it.
     */
    internal fun panel(host:ComponentActivity,tag:String,content:@Composable (() -> Unit) -> Unit) {
        val root = host.findViewById<ViewGroup>(android.R.id.content)
        if (root.findViewWithTag<View>(tag) != null) return
        val view = ComposeView(host).also { it.tag = tag
            it.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed) }
        val close = { view.disposeComposition(); root.removeView(view) }
        view.setContent { WinZTheme { content(close) } }
        root.addView(view)
    }
}
