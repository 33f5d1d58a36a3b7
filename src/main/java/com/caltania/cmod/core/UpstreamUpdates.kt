/*
 * Checks a remote JSON manifest for a newer build of this same app, obtains the new APK either by
 * rebuilding it from a delta patch against the installed APK or by downloading it whole, checks
 * it, and hands it to the Android package installer. show opens a dialog that hosts UpdatePage. In
 * that page the Check button fetches and screens the manifest into state, and the Update button
 * then runs download, optional patch rebuild, validateApk and install in a coroutine, with file
 * and network work on Dispatchers.IO. The page's composables and coroutines share the accepted
 * manifest, a busy flag that disables the buttons and back navigation, and an AtomicBoolean
 * cancellation flag. Update appears only after a Check succeeds, so validation compares against
 * the manifest that Check accepted.
 */
package com.caltania.cmod.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.caltania.cmod.components.ComponentDownloads
import com.caltania.cmod.ui.theme.WinZTheme
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpstreamUpdates {
    /**
     * The JSON read here must carry packageName, versionCode, versionName, apkUrl, size and
     * sha256, and may carry notes and a patches object keyed by installed-APK hash.
     */
    const val MANIFEST =
        "https://updates.example/upstream-updates/update.json"

    /**
     * Exposed as a static method for Java callers. Touch-outside dismissal is off, so the dialog
     * closes only through Close or an idle back press handled inside UpdatePage.
     */
    @JvmStatic
    fun show(activity: Activity) {
        val dialog = ComponentDialog(activity).apply {
            setCanceledOnTouchOutside(false)
        }
        dialog.setContentView(
            ComposeView(activity).apply {
                setContent {
                    // dialog::dismiss becomes the page's close callback. Dismissing detaches the
                    // ComposeView, which disposes the composition and so sets the cancellation
                    // flag.
                    WinZTheme { UpdatePage(activity, dialog::dismiss) }
                }
            },
        )
        dialog.show()
    }

    /**
     * Each signer certificate becomes a lowercase hex SHA-256 string. A null signingInfo yields an
     * empty set. The 0xff mask makes a byte of -1 format as "ff" rather than "ffffffff". Returning
     * a set makes the later comparison ignore signer order.
     */
    private fun signers(info: PackageInfo): Set<String> =
        info.signingInfo?.apkContentsSigners.orEmpty().map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }.toSet()

    /**
     * Throws IllegalStateException with a user-readable message on the first failed check. The
     * caller shows that message. The checks run cheapest first: file length, then content hash,
     * then parsing the archive. A missing manifest key makes getLong or getString throw as well.
     */
    internal fun validateApk(activity: Activity, apk: File, manifest: JSONObject) {
        if (apk.length() != manifest.getLong("size")) {
            throw IllegalStateException("APK size does not match release")
        }
        if (!ApkPatcher.sha256(apk).equals(manifest.getString("sha256"), ignoreCase = true)) {
            throw IllegalStateException("APK checksum does not match release")
        }
        val pm = activity.packageManager
        val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val downloaded = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw IllegalStateException("Invalid APK")
        if (downloaded.packageName != activity.packageName) {
            throw IllegalStateException("This APK is for a different app variant")
        }
        // The APK must carry exactly the advertised versionCode and be strictly newer than the
        // installed one. An equal versionCode is rejected.
        if (downloaded.longVersionCode != manifest.getLong("versionCode") ||
            downloaded.longVersionCode <= installed.longVersionCode
        ) {
            throw IllegalStateException("APK version does not match this update")
        }
        // An empty installed set is rejected outright, so two unsigned sets can never count as
        // matching.
        if (signers(installed).isEmpty() || signers(downloaded) != signers(installed)) {
            throw IllegalStateException(
                "This APK uses a different signing key. It cannot update this installation. Export your containers before changing installation.",
            )
        }
    }

    /**
     * Sessions are checked again here because they may have started during the download.
     */
    private fun install(activity: Activity, file: File) {
        if (ContainerSessionGate.anyBusy()) {
            throw IllegalStateException("Close Wine sessions and component operations before installing the update")
        }
        // Without install permission, the per-app settings page opens and the attempt ends. The
        // next Update tap downloads again, because the output file is deleted at the start of each
        // run.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            throw IllegalStateException("Allow app installation, then tap Update again")
        }
        // The URI comes from the FileProvider whose authority is the package name plus
        // ".tileprovider". The file must lie under a path that provider exposes, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            activity,
            activity.packageName + ".tileprovider",
            file,
        )
        // The read grant lets the installer open the content URI without file access of its own.
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /**
     * All state is remembered per composition. update holds the manifest accepted by Check, and
     * message is the single status line.
     */
    @Composable
    private fun UpdatePage(activity: Activity, close: () -> Unit) {
        val scope = rememberCoroutineScope()
        val update = remember { mutableStateOf<JSONObject?>(null) }
        val message = remember { mutableStateOf("Check for an upstream update.") }
        val busy = remember { mutableStateOf(false) }
        val progress = remember { mutableFloatStateOf(0f) }
        // Atomic because the IO-thread download reads it while the UI side writes it.
        val cancelled = remember { AtomicBoolean(false) }

        DisposableEffect(Unit) { onDispose { cancelled.set(true) } }
        // Back is swallowed while work is running, so the dialog cannot close mid-download.
        BackHandler { if (!busy.value) close() }

        Surface {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("App Updates", style = MaterialTheme.typography.titleLarge)
                Text(message.value)
                if (busy.value) {
                    LinearProgressIndicator(
                        progress = { progress.floatValue },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The Update button exists only while a manifest accepted by Check is held.
                update.value?.let { next ->
                    Button(
                        enabled = !busy.value,
                        onClick = {
                            if (ContainerSessionGate.anyBusy()) {
                                message.value = "Close Wine sessions and component operations before updating."
                                return@Button
                            }
                            busy.value = true
                            cancelled.set(false)
                            progress.floatValue = 0f
                            scope.launch {
                                try {
                                    val apk = withContext(Dispatchers.IO) {
                                        // External cache is preferred, with a fallback to internal
                                        // cache when external storage is unavailable.
                                        val cache = File(
                                            activity.externalCacheDir ?: activity.cacheDir,
                                            "upstream-update",
                                        ).apply { mkdirs() }
                                        val out = File(cache, "update.apk").apply { delete() }
                                        val installedApk = File(activity.applicationInfo.sourceDir)
                                        // The patch lookup uses the installed APK's SHA-256 as the
                                        // key, so only a patch made against exactly this installed
                                        // build is used.
                                        val patch = next.optJSONObject("patches")
                                            ?.optJSONObject(ApkPatcher.sha256(installedApk))
                                        // Progress writes are posted back through scope rather
                                        // than made on the IO thread, and they are clamped. For
                                        // example, 150 of 100 bytes reports 1.0.
                                        fun report(value: Float) {
                                            scope.launch { progress.floatValue = value.coerceIn(0f, 1f) }
                                        }
                                        // Prefer a smaller delta patch against the installed APK; fall back to the full APK.
                                        var patched = false
                                        // A patch is tried only when its size is positive and
                                        // strictly below the full APK size. With a 50,000,000-byte
                                        // APK, a missing patch size (optLong gives 0) or a
                                        // 50,000,000-byte patch falls straight through to the full
                                        // download.
                                        if (patch != null && patch.optLong("size") in 1 until next.getLong("size")) {
                                            scope.launch { message.value = "Downloading small update…" }
                                            val delta = File(cache, "update.bldp")
                                            try {
                                                // The chain short-circuits. A failed download skips
                                                // the hash check, and a hash mismatch skips the
                                                // rebuild. patched becomes true only if all three
                                                // steps succeed.
                                                patched = ComponentDownloads.downloadFile(
                                                    patch.getString("url"),
                                                    delta,
                                                    ::report,
                                                ) &&
                                                    ApkPatcher.sha256(delta).equals(
                                                        patch.getString("sha256"),
                                                        ignoreCase = true,
                                                    ) &&
                                                    run {
                                                        scope.launch {
                                                            message.value = "Rebuilding update…"
                                                        }
                                                        ApkPatcher.apply(
                                                            installedApk,
                                                            delta,
                                                            out,
                                                            cancelled,
                                                        ) { done, total ->
                                                            report(done.toFloat() / total)
                                                        }
                                                    }
                                            } catch (e: Exception) {
                                                // Any failure on the delta path is only logged, and
                                                // control falls through to the full download.
                                                Log.w("UpstreamUpdates", "Small update failed; using full APK", e)
                                            } finally {
                                                // The delta file is removed whether or not patching
                                                // succeeded.
                                                delta.delete()
                                            }
                                        }
                                        // A cancel during patching stops the run here, before a
                                        // full download starts.
                                        if (cancelled.get()) {
                                            throw IllegalStateException("Cancelled")
                                        }
                                        if (!patched) {
                                            // This clears any partial output left by a failed
                                            // rebuild before the full download writes to the same
                                            // file.
                                            out.delete()
                                            scope.launch {
                                                message.value = "Downloading full update…"
                                            }
                                            if (!ComponentDownloads.downloadFile(
                                                    next.getString("apkUrl"),
                                                    out,
                                                    ::report,
                                                )
                                            ) {
                                                throw IllegalStateException("APK download failed")
                                            }
                                        }
                                        if (cancelled.get()) {
                                            throw IllegalStateException("Cancelled")
                                        }
                                        // The rebuilt and downloaded APKs pass through the same
                                        // checks, so a patched result must also match the full
                                        // size and sha256.
                                        validateApk(activity, out, next)
                                        out
                                    }
                                    // Runs back on the composition's dispatcher after the IO block
                                    // returns the checked file.
                                    install(activity, apk)
                                    message.value =
                                        "Confirm the Android update. Containers and settings are kept."
                                } catch (e: Exception) {
                                    // Exception messages from validateApk, install and
                                    // cancellation are shown as they are.
                                    message.value = e.message ?: "Update failed"
                                } finally {
                                    // Reset in finally so the buttons re-enable on success,
                                    // failure or cancellation.
                                    busy.value = false
                                }
                            }
                        },
                        content = { Text("Update") },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        enabled = !busy.value,
                        onClick = {
                            busy.value = true
                            update.value = null
                            message.value = "Checking…"
                            scope.launch {
                                try {
                                    val manifest = withContext(Dispatchers.IO) {
                                        JSONObject(
                                            ComponentDownloads.downloadString(MANIFEST)
                                                ?: throw IllegalStateException("Could not check for updates"),
                                        )
                                    }
                                    val current = activity.packageManager.getPackageInfo(
                                        activity.packageName,
                                        0,
                                    ).longVersionCode
                                    // A manifest naming another package is rejected, even if its
                                    // version is higher.
                                    if (manifest.getString("packageName") != activity.packageName) {
                                        throw IllegalStateException("No update channel for this app variant")
                                    }
                                    // Only a strictly higher versionCode is offered.
                                    if (manifest.getLong("versionCode") > current) {
                                        val url = manifest.optString("apkUrl")
                                        // optString returns an empty string when apkUrl is absent,
                                        // so a missing URL and a non-https one both end here.
                                        if (!url.startsWith("https://")) {
                                            throw IllegalStateException("This release is not available yet")
                                        }
                                        update.value = manifest
                                        // notes is optional and shows as an empty line when
                                        // absent.
                                        message.value = "${manifest.getString("versionName")} is available.\n${manifest.optString("notes")}"
                                    } else {
                                        message.value = "You are up to date."
                                    }
                                } catch (e: Exception) {
                                    message.value = e.message ?: "Update check failed"
                                } finally {
                                    busy.value = false
                                }
                            }
                        },
                        content = { Text("Check") },
                    )
                    // Close is disabled while busy, matching the back-press rule.
                    TextButton(
                        enabled = !busy.value,
                        onClick = close,
                        content = { Text("Close") },
                    )
                }
            }
        }
    }
}
