/*
 * Shows the download progress dialog over MainActivity and fetches an APK with
 * Downloader.downloadFile, passing the dialog's setProgress as the callback. The bytes written
 * must equal the file under stubs/data at the same host and path, and the dialog must read "100%".
 * downloadString then gives null for a file that does not exist and the manifest's text for one
 * that does.
 */
package com.caltania.cmod.contents

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.view.children
import com.caltania.cmod.MainActivity
import com.caltania.cmod.core.DownloadProgressDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A content download from the stand-in server, its progress shown in the download dialog. */
@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    @Test
    fun aDownloadReportsItsProgressInTheDialog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = DownloadProgressDialog(activity)
        dialog.show()
        val target = File(activity.cacheDir, "update.apk")
        val url = "https://updates.example/upstream-updates/cmod-2.apk"
        // A return of true means the file was written. Progress goes to the dialog through the
        // bound reference dialog::setProgress.
        assertTrue(Downloader.downloadFile(url, target, dialog::setProgress))
        assertTrue(File("stubs/data/updates.example/upstream-updates/cmod-2.apk").readBytes().contentEquals(target.readBytes()))
        // Runs the main looper's pending work so the progress updates are applied before the texts
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("100%" in texts(activity.window.decorView))
        dialog.close()
        assertFalse(dialog.isShowing)
        assertNull(Downloader.downloadString("https://updates.example/no-such-file"))
        assertEquals(File("stubs/data/updates.example/upstream-updates/update.json").readText(), Downloader.downloadString("https://updates.example/upstream-updates/update.json"))
    }

    /**
     * Depth-first: the first compose root on each branch gives every Text string in its semantics
     * tree, and a view that is not a group gives an empty list.
     */
    private fun texts(view: View): List<String> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        val here = (view as? ViewRootForTest)?.let { root -> all(root.semanticsOwner.rootSemanticsNode).flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } } }
        return here ?: (view as? ViewGroup)?.children?.flatMap { texts(it) }?.toList().orEmpty()
    }
}
