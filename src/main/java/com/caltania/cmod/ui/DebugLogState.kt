package com.caltania.cmod.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Onscreen debug-log console, backed by a bounded in-memory line buffer.
 * Hard-capped at 2000 lines so the buffer can never grow without bound.
 *
 * [paused] drops new lines while the user inspects the visible buffer;
 * lines already buffered are kept.
 */
class DebugLogState {
    val lines = mutableStateListOf<String>()
    var paused by mutableStateOf(false)

    fun append(line: String) {
        // Drop writes while paused so the visible buffer stays frozen.
        if (paused) return
        lines.add(line)
        // Hard cap so endless log bursts never grow the list unbounded.
        if (lines.size > MAX_LINES) {
            // Trims the oldest lines from the front; at 2001 lines this removes only index 0,
            // keeping the newest 2000.
            lines.removeRange(0, lines.size - MAX_LINES)
        }
    }

    /**
     * Not gated by paused, so clearing empties the buffer even while frozen.
     */
    fun clear() {
        lines.clear()
    }

    companion object {
        private const val MAX_LINES = 2000
    }
}
