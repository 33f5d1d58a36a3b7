/*
 * Bridges a Compose sidebar to the activity's older sidebar views: choosing a panel clicks that
 * panel's button, and pause and exit click their own buttons too. Compose reads selected, paused,
 * opened and revision as snapshot state, and bumping revision forces a redraw after the view state
 * changes. Runtime status is requested only while the sidebar is open on the graphics panel, and
 * it is cancelled in every other case.
 */
package com.caltania.cmod.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caltania.cmod.R
import com.caltania.cmod.XServerDisplayActivity

class ModernSidebarController(
    internal val activity: XServerDisplayActivity,
    private val root: ViewGroup,
) {
    internal val panelRoots: Map<Int, View> = listOf(
        R.id.LLSubGraphics,
        R.id.LLSubScreen,
        R.id.LLSubInput,
        R.id.LLSubFPS,
        R.id.LLSubTaskManager,
    ).associateWith { activity.findViewById<View>(it) }
    /**
     * Merges refresh calls: while one post is pending, later calls do nothing, so several changes
     * in one frame cause a single revision bump.
     */
    private var refreshPosted = false

    internal var selected by mutableIntStateOf(R.id.LLSubFPS)
    internal var revision by mutableIntStateOf(0)
    internal var paused by mutableStateOf(false)
    internal var opened by mutableStateOf(false)

    internal fun refresh() {
        if (refreshPosted) return
        refreshPosted = true
        root.post {
            refreshPosted = false
            revision += 1
        }
    }

    internal fun select(panel: Int) {
        selected = panel
        // Any id not listed falls back to the FPS button, but selected still keeps the id that was
        // passed in.
        val action = when (panel) {
            R.id.LLSubGraphics -> R.id.BTItemGraphics
            R.id.LLSubInput -> R.id.BTItemInput
            R.id.LLSubScreen -> R.id.BTItemScreen
            R.id.LLSubTaskManager -> R.id.BTItemTaskManager
            else -> R.id.BTItemFPS
        }
        activity.findViewById<View>(action)?.performClick()
        if (opened && panel == R.id.LLSubGraphics) {
            activity.requestSidebarRuntimeStatus()
        } else {
            activity.cancelSidebarRuntimeStatus()
        }
        refresh()
    }

    fun onRuntimeStatusChanged() {
        revision += 1
    }

    fun onLocaleChanged() {
        revision += 1
    }

    fun onClosed() {
        opened = false
        activity.cancelSidebarRuntimeStatus()
    }

    fun onOpened(isPaused: Boolean) {
        opened = true
        paused = isPaused
        select(selected)
    }

    internal fun pause() {
        activity.findViewById<View>(R.id.BTItemPause)?.performClick()
        // Flipped here after the click rather than read back from the view, so it can drift if the
        // click changes nothing.
        paused = !paused
    }

    internal fun exit() {
        activity.findViewById<View>(R.id.BTItemExit)?.performClick()
    }
}
