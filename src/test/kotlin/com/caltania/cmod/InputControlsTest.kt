package com.caltania.cmod

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.caltania.cmod.inputcontrols.ControlsProfile
import com.caltania.cmod.widget.InputControlsView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
class InputControlsTest {
    private val roots = mutableListOf<ViewRootForTest>()

    @Before
    fun collectComposeRoots() {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    @Test
    fun makeAProfileEditItAndReopenTheSavedLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<BottomNavigationView>(R.id.BottomNavigationView).selectedItemId = R.id.bottom_nav_controls
        settle()
        shot(activity.window.decorView, "input-controls")
        click("Add")
        setText("Profile name", "Racing")
        click("OK")
        click("Edit")
        var canvas = editorCanvas()
        val toolbar = clickables(roots.last())
        repeat(2) { press(toolbar[0]) } // add
        val profile = canvas.profile!!
        assertEquals(2, profile.elements.size)
        drag(canvas, canvas.width / 2f, canvas.height / 2f, 100f, 80f)
        press(toolbar[5]) // colours
        setText("FFFFFF", "GG") // not a colour: refused
        assertEquals(0xFFFFFFFF.toInt(), profile.themeColor)
        setText("GG", "FF0000")
        assertEquals(0xFFFF0000.toInt(), profile.themeColor)
        press(toolbar[3]) // undo
        assertEquals(0xFFFFFFFF.toInt(), profile.themeColor)
        ShadowDialog.getLatestDialog().onBackPressed()
        settle()
        click("Edit")
        canvas = editorCanvas()
        val saved = canvas.profile!!
        assertEquals(listOf(100 to 80, 400 to 200), saved.elements.map { it.x to it.y }.sortedBy { it.first })
        shot(ShadowDialog.getLatestDialog().window!!.decorView, "controls-editor")
    }

    private fun editorCanvas(): InputControlsView {
        settle()
        fun find(view: View): InputControlsView? =
            view as? InputControlsView ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    }

    private fun drag(view: View, x: Float, y: Float, toX: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to (x to y), MotionEvent.ACTION_MOVE to (toX to toY), MotionEvent.ACTION_UP to (toX to toY))
            .forEach { (action, point) -> view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, point.first, point.second, 0)) }
        settle()
    }

    private fun settle() = repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Drawing a Compose root measures and lays it out first, so new list items exist.
        roots.filter { it.view.isAttachedToWindow }.forEach { it.view.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))) }
    }

    private fun all(root: ViewRootForTest): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun clickables(root: ViewRootForTest) = all(root).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

    private fun node(label: String) = roots.filter { it.view.isAttachedToWindow }.flatMap(::all).last { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + node.config.getOrNull(SemanticsProperties.EditableText).let(::listOfNotNull))
            .any { it.text == label } || node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label)
    }

    private fun click(label: String) = press(generateSequence(node(label)) { it.parent }.first { SemanticsActions.OnClick in it.config })

    private fun press(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    private fun setText(current: String, text: String) {
        generateSequence(node(current)) { it.parent }.first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    private fun shot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
