/*
 * Drives the main activity into the controls tab, creates a profile named "Racing", and opens its
 * editor in a dialog. It then adds two elements, drags one of them, and rejects a bad colour
 * before taking a good one. It undoes that colour, closes the editor, and reopens it to check that
 * the element positions were kept. All taps, text entry, settling and screenshots go through one
 * shared ComposeScreen, so every step waits on the same settled UI before the next one reads it.
 */
package com.caltania.cmod

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.caltania.cmod.widget.InputControlsView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * At mdpi one dp is one pixel, so this 800 by 400 dp landscape screen gives the canvas centre of
 * 400 to 200 that the reopened layout is checked against. NATIVE graphics mode lets the
 * screenshots hold real drawing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
class InputControlsTest {
    private val screen = ComposeScreen()

    @Test
    fun makeAProfileEditItAndReopenTheSavedLayout() = with(screen) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<BottomNavigationView>(R.id.BottomNavigationView).selectedItemId = R.id.bottom_nav_controls
        settle()
        click("Add")
        setText("Profile name", "Racing")
        click("OK")
        shot(activity.window.decorView, "input-controls")
        click("Edit")
        var canvas = editorCanvas()
        // Taken from the topmost window, the editor dialog, so the indices follow that window's
        // order of clickable views; the inline notes mark 0 as add, 3 as undo and 5 as colours.
        val toolbar = clickables(roots.last())
        repeat(2) { press(toolbar[0]) } // add
        val profile = canvas.profile!!
        assertEquals(2, profile.elements.size)
        // Both new elements start at the canvas centre; dragging from there moves one of them to
        // 100, 80 and leaves the other at 400, 200.
        drag(canvas, canvas.width / 2f, canvas.height / 2f, 100f, 80f)
        press(toolbar[5]) // colours
        // The colour field is found by its current text, opaque white. "GG" is not hex, so
        // themeColor stays 0xFFFFFFFF.
        setText("FFFFFF", "GG") // not a colour: refused
        assertEquals(0xFFFFFFFF.toInt(), profile.themeColor)
        // The field now reads the refused "GG", so that text is what finds it.
        setText("GG", "FF0000")
        assertEquals(0xFFFF0000.toInt(), profile.themeColor)
        // Undo reverts only the last change, the red theme, back to white; the dragged position
        // stays.
        press(toolbar[3]) // undo
        assertEquals(0xFFFFFFFF.toInt(), profile.themeColor)
        ShadowDialog.getLatestDialog().onBackPressed()
        settle()
        click("Edit")
        canvas = editorCanvas()
        // Sorting by x makes the check independent of the order of the elements list.
        assertEquals(listOf(100 to 80, 400 to 200), canvas.profile!!.elements.map { it.x to it.y }.sortedBy { it.first })
        shot(ShadowDialog.getLatestDialog().window!!.decorView, "controls-editor")
    }

    /**
     * Settles first so the reopened dialog is showing; the !! fails the test when no
     * InputControlsView is found in it.
     */
    private fun editorCanvas(): InputControlsView {
        screen.settle()
        return ShadowDialog.getLatestDialog().window!!.decorView.findView<InputControlsView>()!!
    }

    /**
     * All three events share one timestamp, and there are no moves in between, so the view sees a
     * single jump from the start point to the end point.
     */
    private fun drag(view: View, x: Float, y: Float, toX: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to (x to y), MotionEvent.ACTION_MOVE to (toX to toY), MotionEvent.ACTION_UP to (toX to toY))
            .forEach { (action, point) -> view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, point.first, point.second, 0)) }
        screen.settle()
    }
}
