/*
 * Checks EditorHistory's duplicate and undo against a ControlsProfile shown on an
 * InputControlsView laid out at 1920×1080.
 */
package com.caltania.cmod.ui.inputcontrols

import org.robolectric.RuntimeEnvironment
import com.caltania.cmod.inputcontrols.ControlsProfile
import com.caltania.cmod.widget.InputControlsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorHistoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val profile = ControlsProfile.create(context, "Test")
    private val canvas = InputControlsView(context).apply {
        profile = this@EditorHistoryTest.profile
        layout(0, 0, 1920, 1080)
    }
    private val history = EditorHistory(profile, canvas)

    @Test
    fun duplicateNeedsASelectionAndKeepsTheCopyOnTheCanvas() {
        // Duplicate reports false while nothing is selected.
        assertFalse(history.duplicate())
        canvas.addElement()
        canvas.selectedElement!!.x = 1910
        assertTrue(history.duplicate())
        // From x 1910 the copy lands at 1920, the laid-out width, so it stays on the canvas.
        assertEquals(listOf(1910, 1920), profile.elements.map { it.x })
        // One undo removes the copy and leaves nothing more to undo.
        assertTrue(history.undo())
        assertEquals(1, profile.elements.size)
        assertFalse(history.canUndo)
    }
}
