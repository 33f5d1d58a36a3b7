/*
 * Drives the Components page of the Settings tab through its semantics tree to install and remove
 * runtime versions, then checks the result on disk and in the container editor's list. The
 * abstract base opens the page and supplies lookups, and each subclass holds one test.
 * openComponents must run first, because it sets the activity that the helpers and the tests read.
 * The tests watch a download in progress by holding the ContainerSessionGate class monitor. They
 * force a refusal by taking the gate with maintain until maintained lets it go.
 */
package com.caltania.cmod.ui.onboarding

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.caltania.cmod.ComposeScreen
import com.caltania.cmod.MainActivity
import com.caltania.cmod.R
import com.caltania.cmod.contents.ContentProfile.ContentType
import com.caltania.cmod.contents.ContentsManager
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.ui.container.installedRuntimes
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings → Components: the runtime versions of the stand-in catalog. One job per class (fresh JVM each). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2000dp-mdpi")
abstract class RuntimeVersionsTest {
    protected val screen = ComposeScreen()
    protected lateinit var activity: MainActivity

    protected fun openComponents() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the bottom navigation is switched.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting selectedItemId runs the navigation's selection as a tap would, which shows the
        // Settings tab before Components is clicked.
        activity.requireViewById<BottomNavigationView>(R.id.BottomNavigationView).selectedItemId = R.id.bottom_nav_settings
        screen.settle()
        screen.click(activity.getString(R.string.ui_components))
        // The page counts as open only once the Wine 9.0 entry is found within await's polling
        // limit, so every test starts from a list that holds it.
        await("Wine 9.0")
    }

    /**
     * Gathers the Text of a node and then, depth first, of all its descendants, so a button still
     * matches when its label sits in a child node.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)

    /** The Install or Remove button on the card titled [title]. */
    protected fun button(title: String, label: String): SemanticsNode =
        screen.node(title).parent!!.children.first { SemanticsActions.OnClick in it.config && label in texts(it) }

    /**
     * Polls up to 300 times, each time settling the main looper and then sleeping 20 ms, which is
     * about 6 s of sleep in all. The last lookup outside the loop is the one that throws, so a
     * timeout fails with the lookup's own error.
     */
    protected fun await(text: String) {
        repeat(300) {
            screen.settle()
            // runCatching turns a failed lookup into one more try instead of a failure.
            if (runCatching { screen.node(text) }.isSuccess) return
            Thread.sleep(20)
        }
        screen.node(text)
    }
}

class RuntimeVersionInstallTest : RuntimeVersionsTest() {
    @Test
    fun aRuntimeVersionInstallsWithItsProgressShown() {
        openComponents()
        // Wine 8.0 must be listed first. Clicking Proton must then show Proton 9.0, and clicking
        // Wine goes back to the list that holds Wine 9.0.
        screen.node("Wine 8.0")
        screen.click("Proton")
        screen.node("Proton 9.0")
        screen.click("Wine")

        // The download waits on the transfer gate while the test holds its lock, so the progress shows first.
        synchronized(ContainerSessionGate::class.java) {
            screen.press(button("Wine 9.0", activity.getString(R.string.ui_install)))
            screen.node(activity.getString(R.string.ui_downloading_1_s, "Wine 9.0"))
            screen.node("0%")
            screen.shot(activity.window.decorView, "runtime-versions-installing")
        }
        // Leaving the synchronized block lets the waiting download go on, and await then polls
        // until the Installed label appears.
        await(activity.getString(R.string.ui_installed))
        screen.node(activity.getString(R.string.remove))
        screen.shot(activity.window.decorView, "runtime-versions")
        // A new ContentsManager is synced before it lists profiles, and exactly one Wine profile,
        // with verName 9.0, must be installed.
        val installed = ContentsManager(activity).apply { syncContents() }.getInstalledProfiles(ContentType.CONTENT_TYPE_WINE)
        assertEquals(listOf("9.0"), installed.map { it.verName })
        // The installed version must have a regular file at bin/wine under its install directory.
        assertTrue(File(ContentsManager.getInstallDir(activity, installed[0]), "bin/wine").isFile)
        // The container editor offers the installed version.
        assertTrue(ContentsManager.getEntryName(installed[0]) in installedRuntimes(activity))

        // The bundled Wine unpacks into the image's opt, where the editor finds it, and Remove takes it away.
        val bundled = activity.getString(R.string.ui_bundled_wine)
        screen.press(button(bundled, activity.getString(R.string.ui_install)))
        // The install runs after the press returns, so this polls until the card offers Remove.
        screen.waitFor { runCatching { button(bundled, activity.getString(R.string.remove)) }.isSuccess }
        assertTrue(bundledRuntimeId in installedRuntimes(activity))
        screen.press(button(bundled, activity.getString(R.string.remove)))
        assertFalse(bundledRuntimeId in installedRuntimes(activity))
        // button throws when no card child carries the Install label, so this line checks that the
        // card is back to its uninstalled state.
        button(bundled, activity.getString(R.string.ui_install))
    }
}

class RuntimeVersionFailedDownloadTest : RuntimeVersionsTest() {
    @Test
    fun aRefusedDownloadLeavesTheVersionUninstalled() {
        openComponents()
        // Storage maintenance holds the gate, so the transfer is refused.
        assertTrue(ContainerSessionGate.maintain())
        try {
            screen.press(button("Wine 8.0", activity.getString(R.string.ui_install)))
            await(activity.getString(R.string.ui_download_failed))
        } finally {
            // maintained sits in finally so that the gate is let go even when the failure message
            // never appears.
            ContainerSessionGate.maintained()
        }
        // After the refusal, no install directory for 8.0-1 and no download archive in the cache
        // may be left.
        assertFalse(File(activity.filesDir, "contents/wine/8.0-1").exists())
        assertFalse(File(activity.cacheDir, "contents-download.zip").exists())
    }
}
