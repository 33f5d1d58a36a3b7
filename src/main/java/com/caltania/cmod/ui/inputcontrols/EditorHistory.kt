/*
 * Keeps an undo history for edits to a controls profile on the canvas. Each snapshot stores the
 * theme color and every element as a JSON string. Call begin before an edit to record a baseline,
 * and commit after it; if the state changed, commit pushes the baseline onto a stack capped at 30.
 * Undo rebuilds the newest snapshot's elements through decode and replaces the profile's elements
 * and color with them.
 */
package com.caltania.cmod.ui.inputcontrols

import com.caltania.cmod.inputcontrols.Binding
import com.caltania.cmod.inputcontrols.ControlElement
import com.caltania.cmod.inputcontrols.ControlsProfile
import com.caltania.cmod.widget.InputControlsView
import kotlin.collections.ArrayDeque
import org.json.JSONObject

class EditorHistory(
    private val profile: ControlsProfile,
    private val canvas: InputControlsView,
) {
    /**
     * Data class equality compares the color and the element strings, which is how commit tells
     * whether anything changed.
     */
    private data class Snapshot(
        val color: Int,
        val elements: List<String>,
    )

    private val undo = ArrayDeque<Snapshot>()
    /**
     * State as of the last begin, commit or undo; null until the first recording.
     */
    private var baseline: Snapshot? = null

    val canUndo: Boolean
        get() = undo.isNotEmpty()

    private fun snapshot(): Snapshot =
        Snapshot(
            profile.themeColor,
            profile.elements.map { it.toJSONObject().toString() },
        )

    fun begin() {
        // Records only once the canvas has a size and the elements are loaded; a second begin
        // before commit keeps the first baseline.
        if (canvas.maxWidth > 0 && canvas.maxHeight > 0 && profile.isElementsLoaded) {
            if (baseline == null) baseline = snapshot()
        }
    }

    fun commit() {
        if (canvas.maxWidth <= 0 || canvas.maxHeight <= 0 || !profile.isElementsLoaded) return
        val after = snapshot()
        baseline?.let {
            if (it != after) {
                undo.addLast(it)
                // Past 30 entries the oldest is dropped.
                if (undo.size > 30) undo.removeFirst()
            }
        }
        // The baseline always moves to the current state, so the next commit compares against it.
        baseline = after
    }

    fun undo(): Boolean {
        if (undo.isEmpty()) return false
        // Peeks rather than pops, so a snapshot that fails to decode stays on the stack and undo
        // returns false.
        val target = undo.last()
        val restored =
            runCatching {
                target.elements.map { decode(JSONObject(it)) }
            }.getOrNull() ?: return false
        undo.removeLast()
        // Iterates a copy because removeElement changes the list being walked.
        profile.elements.toList().forEach(profile::removeElement)
        restored.forEach(profile::addElement)
        profile.themeColor = target.color
        canvas.selectEditorElement(null)
        profile.save()
        canvas.invalidate()
        baseline = snapshot()
        return true
    }

    fun duplicate(): Boolean {
        val source = canvas.selectedElement ?: return false
        begin()
        val copy =
            runCatching {
                decode(source.toJSONObject())
            }.getOrNull() ?: return false
        // Offsets the copy by 24 and clamps it to the canvas; for example x 990 on maxWidth 1000
        // gives 1000.
        copy.x = (source.x + 24).coerceIn(0, canvas.maxWidth)
        copy.y = (source.y + 24).coerceIn(0, canvas.maxHeight)
        profile.addElement(copy)
        canvas.selectEditorElement(copy)
        profile.save()
        canvas.invalidate()
        // Wrapping the add in begin and commit makes the duplication undoable.
        commit()
        return true
    }

    internal fun decode(item: JSONObject): ControlElement =
        ControlElement(canvas).apply {
            type = ControlElement.Type.valueOf(item.getString("type"))
            shape = ControlElement.Shape.valueOf(item.getString("shape"))
            toggleSwitch = item.optBoolean("toggleSwitch")
            // x and y are read as fractions of the canvas size; 0.5 on maxWidth 1000 gives 500.
            x = (item.getDouble("x") * canvas.maxWidth).toInt()
            y = (item.getDouble("y") * canvas.maxHeight).toInt()
            scale = item.getDouble("scale").toFloat()
            // Missing optional fields fall back to these defaults.
            deadZone = item.optDouble("deadZone", 0.15).toFloat()
            areaWidthRatio = item.optDouble("areaWidthRatio", 0.38).toFloat()
            areaHeightRatio = item.optDouble("areaHeightRatio", 0.64).toFloat()
            stickRadiusRatio = item.optDouble("stickRadiusRatio", 0.14).toFloat()
            text = item.optString("text")
            iconId = item.optInt("iconId")
            if (item.has("range")) range = ControlElement.Range.valueOf(item.getString("range"))
            orientation = item.optInt("orientation").toByte()
            opacity = item.optDouble("opacity", 1.0).toFloat()
            customColor = item.optInt("customColor")
            mouseMoveMode = item.optBoolean("mouseMoveMode")
            if (item.has("customIconPath")) customIconPath = item.getString("customIconPath")
            val bindings = item.getJSONArray("bindings")
            repeat(bindings.length()) {
                setBindingAt(
                    it,
                    Binding.fromString(bindings.getString(it)),
                )
            }
        }
}
