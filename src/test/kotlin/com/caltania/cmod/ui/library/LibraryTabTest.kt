package com.caltania.cmod.ui.library

import androidx.compose.ui.semantics.SemanticsActions
import com.caltania.cmod.ComposeScreen
import com.caltania.cmod.MainActivity
import com.caltania.cmod.XServerDisplayActivity
import com.caltania.cmod.container.Container
import com.caltania.cmod.resetComposeDispatcher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
class LibraryTabTest {
    init { resetComposeDispatcher() }
    private val screen = ComposeScreen(pausedFrames = true)
    private val files = RuntimeEnvironment.getApplication().filesDir

    private fun game(id: Int, container: String, name: String): File {
        val root = Container(id, File(files, "containers/$id")).apply { this.name = container; saveData() }
        return File(root.desktopDir, "$name.desktop").apply { parentFile!!.mkdirs(); writeText("[Desktop Entry]\nName=$name\nExec=wine C:\\\\$name.exe\nType=Application\n") }
    }

    @Test
    fun listsFiltersOpensRunsAndKeepsTheSelection() = with(screen) {
        game(1, "Desktop A", "Alpha")
        val beta = game(2, "Desktop B", "Beta")
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        node("Alpha"); node("Desktop A")
        val pager = roots.flatMap { root -> generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }
            .first { SemanticsActions.PageRight in it.config }
        pager.config[SemanticsActions.PageRight].action!!(); settle()
        node("Beta"); node("Desktop B")
        shot(activity.window.decorView, "library")
        click("Open")
        click("Add to favorites")
        shot(activity.window.decorView, "library-game")
        click("Play")
        val run = shadowOf(activity).nextStartedActivity
        assertEquals(XServerDisplayActivity::class.java.name, run.component!!.className)
        assertEquals(beta.path, run.getStringExtra("shortcut_path"))
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        click("Favorites")
        assertTrue(runCatching { node("Alpha") }.isFailure)
        node("Beta")
        activity.finish()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        node("Beta")
        shot(activity.window.decorView, "library-relaunched")
    }
}
