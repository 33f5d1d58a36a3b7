/*
 * Drives the UpstreamUpdates dialog over MainActivity. Check reads update.json and reports release
 * 1.1; Update fetches the release APK and verifies it. It then starts an ACTION_VIEW intent for
 * the package installer through a FileProvider content Uri. The cases are a patch for the
 * installed APK, a full download when no patch applies, a corrupted download refused by its
 * checksum, and a release signed with a different key refused. installedAs prepares the package
 * manager facts before each run, and nodes, click and awaitText act only on the newest dialog's
 * semantics tree.
 */
package com.caltania.cmod.core

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.content.FileProvider
import androidx.core.view.children
import com.caltania.cmod.MainActivity
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo

/** The app update dialog against the stand-in update server (stubs/data/updates.example). */
@RunWith(RobolectricTestRunner::class)
class UpstreamUpdatesTest {
    private val release = File("stubs/data/updates.example/upstream-updates")
    /**
     * Read once for each test instance, and supplies the expected sha256 and versionCode.
     */
    private val manifest = JSONObject(File(release, "update.json").readText())

    @Test
    fun checkFindsTheNewerReleaseAndThePatchedApkReachesTheInstaller() {
        val activity = installedAs(File("stubs/installed-app/cmod-1.apk"))
        UpstreamUpdates.show(activity)
        click("Check")
        awaitText { it.startsWith("1.1 is available.") }
        click("Update")
        awaitText { it.startsWith("Confirm the Android update") }
        // The intent the dialog started, which must point the installer at the fetched APK.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The data is a content Uri from the app's FileProvider authority, not a file path.
        assertEquals("com.caltania.cmod.tileprovider", intent.data!!.authority)
        // Whether patched or downloaded in full, the APK that ends up in
        // upstream-update/update.apk must hash to the manifest's sha256.
        assertEquals(manifest.getString("sha256"), ApkPatcher.sha256(File(activity.externalCacheDir, "upstream-update/update.apk")))
    }

    @Test
    fun withoutAPatchForTheInstalledApkTheFullApkIsDownloaded() {
        // These contents match no release build, so no patch applies and the full APK is fetched.
        val other = File.createTempFile("installed", ".apk").apply { writeText("another build") }
        val activity = installedAs(other)
        UpstreamUpdates.show(activity)
        click("Check")
        awaitText { it.startsWith("1.1 is available.") }
        click("Update")
        awaitText { it.startsWith("Confirm the Android update") }
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aCorruptDownloadIsRefused() {
        // createTempFile followed by delete leaves a new, unused path that copyRecursively creates
        // as a folder.
        val data = File.createTempFile("stub-data", "").apply { delete() }
        File("stubs/data").copyRecursively(data)
        // Adds 1 to byte 100 of the copy, so its hash no longer matches the manifest.
        File(data, "updates.example/upstream-updates/cmod-2.apk").apply { writeBytes(readBytes().also { it[100] = (it[100] + 1).toByte() }) }
        // setProperty returns the previous value, which the finally block puts back.
        val previous = System.setProperty("stubs.data", data.path)
        try {
            // An empty installed APK matches no patch, so the altered full APK is the one fetched.
            val activity = installedAs(File.createTempFile("installed", ".apk"))
            UpstreamUpdates.show(activity)
            click("Check")
            awaitText { it.startsWith("1.1 is available.") }
            click("Update")
            awaitText { it == "APK checksum does not match release" }
            // A refused download starts no installer.
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            System.setProperty("stubs.data", previous)
        }
    }

    @Test
    fun anApkSignedWithAnotherKeyIsRefused() {
        // The installed app keeps signature "5eed", while the release is given "0fed", so the two
        // differ.
        val activity = installedAs(File("stubs/installed-app/cmod-1.apk"), releaseKey = "0fed")
        UpstreamUpdates.show(activity)
        click("Check")
        awaitText { it.startsWith("1.1 is available.") }
        click("Update")
        awaitText { it.startsWith("This APK uses a different signing key.") }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * The host's part: the running app is [apk] (versionCode 1). Robolectric's PackageManager can't
     * read APK signatures, so it is told what the release APK holds once downloaded: versionCode 2,
     * signed with [releaseKey] (the installed app's key unless given).
     */
    private fun installedAs(apk: File, releaseKey: String = "5eed"): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pm = shadowOf(activity.packageManager)
        fun key(hex: String) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(hex))) }
        pm.getInternalMutablePackageInfo(activity.packageName).signingInfo = key("5eed")
        val release = PackageInfo().apply {
            packageName = activity.packageName
            longVersionCode = manifest.getLong("versionCode")
            signingInfo = key(releaseKey)
        }
        // Keyed by the path where the download lands, so reading that file as an archive gives the
        // release's versionCode and signature.
        pm.setPackageArchiveInfo(File(activity.externalCacheDir, "upstream-update/update.apk").path, release)
        // Lets the app request package installs, so the flow can reach the installer intent.
        pm.setCanRequestPackageInstalls(true)
        // The installed APK that the patch is applied to is read from sourceDir.
        activity.applicationInfo.sourceDir = apk.absolutePath
        // FileProvider caches its roots for the process; each Robolectric test has new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return activity
    }

    private fun nodes(): List<SemanticsNode> {
        // Idles first so pending recompositions are applied. Only the newest dialog is searched,
        // and the first compose root found depth-first is used; !! fails the test if there is
        // none.
        shadowOf(Looper.getMainLooper()).idle()
        fun root(view: View): ViewRootForTest? =
            view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::root)
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all(root(ShadowDialog.getLatestDialog().window!!.decorView)!!.semanticsOwner.rootSemanticsNode)
    }

    /**
     * Several Text entries are joined with ", ", and a node without any gives an empty string.
     */
    private fun SemanticsNode.text() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString { it.text }

    private fun click(label: String) {
        // first throws when no clickable node has exactly this text, which fails the test.
        nodes().first { it.text() == label && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    /** Lets the dialog's coroutines run until a text on it matches. */
    private fun awaitText(match: (String) -> Boolean) {
        // Up to 500 rounds of 20 ms on the looper plus a real 20 ms sleep, so the download and
        // patching threads get real time.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (nodes().any { match(it.text()) }) return
            Thread.sleep(20)
        }
        throw AssertionError("not shown; the dialog reads: " + nodes().map { it.text() }.filter { it.isNotEmpty() })
    }
}
