/*
 * Draws a controls profile's elements on a view and lets the user edit them by touch. Elements can
 * be loaded only once the view knows its size, so both the profile setter and onSizeChanged try
 * loadElements. In edit mode a grid is drawn under the elements. ACTION_DOWN selects the topmost
 * element under the finger, ACTION_MOVE drags it, and lifting saves the profile if anything moved.
 * Icons are decoded lazily and cached by custom path or built-in id until invalidateIconCache
 * clears the cache.
 */
package com.caltania.cmod.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.caltania.cmod.inputcontrols.ControlElement
import com.caltania.cmod.inputcontrols.ControlsProfile
import java.io.File

/**
 * The canvas of on-screen controls. It draws the profile's elements; in edit mode a touch selects
 * the element under it and a drag moves it, saving the profile when the finger lifts.
 */
class InputControlsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Replacing the profile clears the selection, so a stale element from the old profile is never
     * drawn as selected.
     */
    var profile: ControlsProfile? = null
        set(value) {
            field = value
            selectedElement = null
            loadElements()
            invalidate()
        }
    var editMode = false

    /** Told before (false) and after (true) a touch that may move an element in edit mode. */
    var onElementTouch: ((Boolean) -> Unit)? = null

    var maxWidth = 0
        private set
    var maxHeight = 0
        private set
    var selectedElement: ControlElement? = null
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val icons = HashMap<String, Bitmap?>()
    private var offsetX = 0f
    private var offsetY = 0f
    private var moved = false

    /**
     * The size is known only after layout; a profile set earlier gets its elements loaded here.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        maxWidth = w
        maxHeight = h
        loadElements()
    }

    private fun loadElements() {
        val profile = profile ?: return
        // Loads once per profile, and only after both dimensions are positive.
        if (maxWidth > 0 && maxHeight > 0 && !profile.isElementsLoaded) profile.loadElements(this)
    }

    fun selectEditorElement(element: ControlElement?) {
        selectedElement = element
        invalidate()
    }

    /** Adds a button in the middle of the canvas and selects it. */
    fun addElement(): Boolean {
        val profile = profile ?: return false
        // Places the new element at the canvas centre; on a 1280x720 view that is (640, 360).
        val element = ControlElement(this).apply {
            x = maxWidth / 2
            y = maxHeight / 2
        }
        profile.addElement(element)
        selectEditorElement(element)
        // Saved at once, so an added element persists even if it is never dragged.
        profile.save()
        return true
    }

    /** Removes the selected element; false when none is selected. */
    fun removeElement(): Boolean {
        val profile = profile ?: return false
        val element = selectedElement ?: return false
        profile.removeElement(element)
        selectEditorElement(null)
        profile.save()
        return true
    }

    fun invalidateIconCache() {
        icons.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val profile = profile ?: return
        if (editMode) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            paint.color = Color.argb(40, 255, 255, 255)
            // The grid step is 24 dp in pixels; at density 2 the lines fall at 48, 96, and so on.
            // No line is drawn at 0.
            val step = 24 * resources.displayMetrics.density
            var line = step
            while (line < maxWidth) canvas.drawLine(line, 0f, line, maxHeight.toFloat(), paint).also { line += step }
            line = step
            while (line < maxHeight) canvas.drawLine(0f, line, maxWidth.toFloat(), line, paint).also { line += step }
        }
        for (element in profile.elements) {
            // A customColor of 0 means the element uses the profile's theme colour.
            val color = if (element.customColor != 0) element.customColor else profile.themeColor
            element.draw(canvas, paint, color, iconOf(element), element === selectedElement)
        }
    }

    private fun iconOf(element: ControlElement): Bitmap? {
        val path = element.customIconPath
        // The key is the custom path, or "#id" for a positive built-in id. With neither, there is
        // no icon and nothing is cached.
        val key = path ?: if (element.iconId > 0) "#${element.iconId}" else return null
        // getOrPut treats a stored null as absent, so an icon that failed to decode is tried again
        // on each draw.
        return icons.getOrPut(key) { if (path != null) BitmapFactory.decodeFile(path) else loadBuiltInIcon(context, element.iconId) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val profile = profile
        // Returning false outside edit mode leaves the touch unconsumed.
        if (!editMode || profile == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The last match is taken because onDraw paints later elements on top.
                val hit = profile.elements.lastOrNull { it.bounds().contains(event.x, event.y) }
                selectEditorElement(hit)
                if (hit != null) {
                    onElementTouch?.invoke(false)
                    // The offset keeps the grab point under the finger. With an element at x 100
                    // and a touch at 130, offsetX is -30; moving the finger to 200 puts the
                    // element at 170.
                    offsetX = hit.x - event.x
                    offsetY = hit.y - event.y
                }
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                // A drag that started on empty space is consumed but moves nothing.
                val element = selectedElement ?: return true
                element.x = (event.x + offsetX).toInt().coerceIn(0, maxWidth)
                element.y = (event.y + offsetY).toInt().coerceIn(0, maxHeight)
                moved = true
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A plain tap that only selects an element does not write the profile.
                if (moved) profile.save()
                if (selectedElement != null) onElementTouch?.invoke(true)
                moved = false
            }
        }
        // Consuming every edit-mode event keeps the rest of the gesture coming to this view.
        return true
    }

    companion object {
        private const val ICONS = "inputcontrols/icons"

        /** The ids of the built-in icons (assets inputcontrols/icons/<id>.png). */
        @JvmStatic
        fun builtInIconIds(context: Context): List<Int> =
            context.assets.list(ICONS).orEmpty().mapNotNull { it.removeSuffix(".png").toIntOrNull() }.sorted()

        /**
         * A missing asset or a decode error yields null through runCatching.
         */
        @JvmStatic
        fun loadBuiltInIcon(context: Context, id: Int): Bitmap? =
            runCatching { context.assets.open("$ICONS/$id.png").use(BitmapFactory::decodeStream) }.getOrNull()

        /** Where images chosen as custom icons are kept. */
        @JvmStatic
        fun customIconsDirectory(context: Context) = File(context.filesDir, "inputcontrols/icons")
    }
}
