/*
 * Creates a container the way the container editor does, then opens the Windows Components page
 * over MainActivity. It drives the page only through the Compose semantics nodes of every dialog
 * that is showing. One test installs d3dx9 and xact, and checks the listing order and the override
 * values. It then checks that d3dx9 cannot be removed while xact needs it, removes xact, and
 * clears the rest with Remove all. The other test checks that the refused installs, vcrun2019 and
 * xinput, leave no file and no journal entry. nodes, click and await read and act on that node
 * list; settle runs after each test.
 */
package com.caltania.cmod.components

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.view.children
import com.caltania.cmod.MainActivity
import com.caltania.cmod.components.offline.WineRegistryFile
import androidx.compose.runtime.mutableStateOf
import com.caltania.cmod.container.Container
import com.caltania.cmod.container.ContainerManager
import com.caltania.cmod.ui.container.ContainerEditorStateV2
import com.caltania.cmod.ui.container.createContainer
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Windows Components page, with the stand-in catalog, on a container made as the editor makes it. */
@RunWith(RobolectricTestRunner::class)
class WindowsComponentsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * createContainer works asynchronously and sets creating to false when it is done. The loop
     * advances the main looper in 20 ms steps until then, and single() requires exactly one
     * container to exist.
     */
    private val container = run {
        val creating = mutableStateOf(true)
        val draft = Container(0, File(app.cacheDir, "container-draft"))
        createContainer(ContainerEditorStateV2(null, draft), app, null, ContainerManager(app), creating, false) {}
        while (creating.value) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        ContainerManager(app).containers.single()
    }
    private val root = container.rootDir
    private val system32 = File(root, ".wine/drive_c/windows/system32")
    private val userReg = File(root, ".wine/user.reg")
    private val overrides = "Software\\Wine\\DllOverrides"

    @Test
    fun installRemoveAndRemoveAll() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The new container has no user.reg yet; installing must create one that holds the
        // override checked below.
        assertFalse(userReg.exists())
        WindowsComponents.show(activity, container)
        await("d3dx9")
        // Picks the first Install button after the last node that reads "d3dx9", which is the
        // button in that row.
        click("Install", after = "d3dx9")
        await("Component installed. Applies to every game in this container.")
        click("OK")
        assertTrue(File(system32, "d3dx9_43.dll").isFile)
        assertEquals("\"native,builtin\"", WineRegistryFile(userReg).get(overrides, "d3dx9_43"))
        click("Install", after = "xact")
        await("Component installed. Applies to every game in this container.")
        click("OK")
        // Installed components come first, each group by name.
        val catalog = setOf("d3dx9", "vcrun2019", "xact", "xinput")
        // Trace: installed d3dx9 and xact come first, sorted by name, and then vcrun2019 and
        // xinput; filtering keeps only the row names.
        assertEquals(listOf("d3dx9", "xact", "vcrun2019", "xinput"), nodes().map { it.text() }.filter { it in catalog })

        click("Remove", after = "d3dx9")
        // The second click picks the Remove button on the confirmation dialog, found after its
        // question text.
        click("Remove", after = "Remove d3dx9?")
        await("Required by: xact. Remove these first.")
        click("OK")
        click("Remove", after = "xact")
        click("Remove", after = "Remove xact?")
        await("Component removed. Original files and registry restored.")
        click("OK")
        // After removal, the row's first button reads Install again.
        await("Install", after = "xact")
        assertFalse(File(system32, "xactengine3_7.dll").exists())
        assertNull(WineRegistryFile(userReg).get(overrides, "xactengine3_7"))

        // Only d3dx9 is still installed here, so Remove all has just that one to take out.
        click("Remove all")
        click("Remove all", after = "Remove all components?")
        await("Components removed. Original files and registry restored.")
        assertFalse(File(system32, "d3dx9_43.dll").exists())
        assertFalse(File(system32, "xactengine3_7.dll").exists())
        assertNull(WineRegistryFile(userReg).get(overrides, "d3dx9_43"))
    }

    @Test
    fun refusedComponentsStayNotInstalled() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        WindowsComponents.show(activity, container)
        await("vcrun2019")
        click("Install", after = "vcrun2019")
        await("vcrun2019 needs a Wine installer, which is not available here.")
        click("OK")
        click("Install", after = "xinput")
        await("xinput: the download does not match the catalog.")
        click("OK")
        await("Install", after = "xinput")
        assertFalse(File(system32, "xinput1_3.dll").exists())
        // A refused install writes no journal, so no component is listed.
        assertEquals(emptyList<String>(), ComponentUndo.installedNames(root))
    }

    /** Runs what the page left queued, so Compose's shared UI dispatcher isn't left waiting on a dropped post. */
    @After
    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Idles first so that pending recompositions are applied. Dialogs come in their shown order,
     * so nodes from later windows come last, and each semantics tree is flattened with a parent
     * before its children.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idle()
        fun roots(view: View): List<ViewRootForTest> =
            (view as? ViewRootForTest)?.let(::listOf) ?: (view as? ViewGroup)?.children?.flatMap { roots(it) }?.toList().orEmpty()
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { roots(it.window!!.decorView) }
            .onEach { it.measureAndLayoutForTest() }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * Several Text entries are joined with ", ", and a node without any gives an empty string.
     */
    private fun SemanticsNode.text() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString { it.text }

    /** Clicks the first [label] button after the text [after] (the last shown window first). */
    private fun click(label: String, after: String? = null) {
        val all = nodes()
        // indexOfLast makes the search start at the most recent node with that text, which comes
        // from the newest window.
        val from = after?.let { a -> all.indexOfLast { it.text() == a } } ?: 0
        // first throws when no clickable node with the label follows, which fails the test.
        all.drop(from).first { it.text() == label && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    /** Lets the page's coroutines run until [text] shows (as the first button after [after]). */
    private fun await(text: String, after: String? = null) {
        // Up to 500 rounds of 20 ms on the looper plus a real 20 ms sleep, so work on other
        // threads gets real time to finish.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val all = nodes()
            val shown = if (after == null) all.any { it.text() == text }
                else all.drop(all.indexOfLast { it.text() == after }.coerceAtLeast(0)).firstOrNull { SemanticsActions.OnClick in it.config }?.text() == text
            if (shown) return
            Thread.sleep(20)
        }
        // The failure message lists every non-empty text, showing what the page reads instead.
        throw AssertionError("\"$text\" not shown; the page reads: " + nodes().map { it.text() }.filter { it.isNotEmpty() })
    }
}
