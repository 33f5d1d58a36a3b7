/*
 * Holds one on-screen control's settings, serializes them to JSON and draws the control on a
 * Canvas. Position is kept in pixels but saved as a fraction of the view's maxWidth and maxHeight.
 * Size starts from a 64dp base times scale and is shaped by type, except the trackpad, which takes
 * ratios of the canvas. draw gets the box from bounds and paints a translucent fill and a stroke
 * through shapeOf. It then adds the D-pad cross or stick knob, followed by either an icon or a
 * text label.
 */
package com.caltania.cmod.inputcontrols

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.caltania.cmod.widget.InputControlsView
import org.json.JSONArray
import org.json.JSONObject

/**
 * One on-screen control. x and y are the centre in canvas pixels; they are stored as fractions of
 * the canvas size, so a layout fits any screen.
 */
class ControlElement(private val canvas: InputControlsView) {
    enum class Type { BUTTON, D_PAD, RANGE_BUTTON, STICK, TRACKPAD }

    enum class Shape { CIRCLE, RECT, ROUND_RECT, SQUARE }

    /**
     * Each range lists its key labels in order; a range button shows only the first and last, e.g.
     * A-Z or F1-F12.
     */
    enum class Range(val labels: List<String>) {
        FROM_A_TO_Z(('A'..'Z').map(Char::toString)),
        FROM_0_TO_9((0..9).map(Int::toString)),
        FROM_F1_TO_F12((1..12).map { "F$it" }),
        FROM_NP0_TO_NP9((0..9).map { "NP$it" }),
    }

    var type = Type.BUTTON
    var shape = Shape.CIRCLE
    var toggleSwitch = false
    var x = 0
    var y = 0
    var scale = 1f
    var deadZone = 0.15f
    var areaWidthRatio = 0.38f
    var areaHeightRatio = 0.64f
    var stickRadiusRatio = 0.14f
    var text = ""
    var iconId = 0
    var range = Range.FROM_A_TO_Z
    /**
     * 0 lays a range button out horizontally, four sizes wide; any other value stacks it
     * vertically.
     */
    var orientation: Byte = 0
    var opacity = 1f
    var customColor = 0
    var mouseMoveMode = false
    var customIconPath: String? = null
    /**
     * There are always four slots whatever the type, and all four are saved even when bindingCount
     * is 1.
     */
    private val bindings = Array(4) { Binding.NONE }

    /** A D-pad, stick or trackpad has four directions (up, right, down, left); others one. */
    val bindingCount: Int
        get() = if (type == Type.D_PAD || type == Type.STICK || type == Type.TRACKPAD) 4 else 1

    fun getBindingAt(index: Int): Binding = bindings[index]

    fun setBindingAt(index: Int, binding: Binding) {
        bindings[index] = binding
    }

    fun toJSONObject(): JSONObject =
        JSONObject().apply {
            put("type", type.name)
            put("shape", shape.name)
            put("toggleSwitch", toggleSwitch)
            // Divides by the canvas size at save time, so x 540 on a maxWidth of 1080 is stored as
            // 0.5.
            put("x", x.toDouble() / canvas.maxWidth)
            put("y", y.toDouble() / canvas.maxHeight)
            put("scale", scale.toDouble())
            put("deadZone", deadZone.toDouble())
            put("areaWidthRatio", areaWidthRatio.toDouble())
            put("areaHeightRatio", areaHeightRatio.toDouble())
            put("stickRadiusRatio", stickRadiusRatio.toDouble())
            put("text", text)
            put("iconId", iconId)
            if (type == Type.RANGE_BUTTON) put("range", range.name)
            put("orientation", orientation.toInt())
            put("opacity", opacity.toDouble())
            put("customColor", customColor)
            put("mouseMoveMode", mouseMoveMode)
            customIconPath?.let { put("customIconPath", it) }
            put("bindings", JSONArray(bindings.map { it.name }))
        }

    /** The area the element covers on the canvas, around its centre. */
    fun bounds(): RectF {
        // The base is 64dp in pixels: density 2.75 at scale 1 gives 176px.
        val size = 64 * canvas.resources.displayMetrics.density * scale
        val (width, height) =
            when (type) {
                // Rectangular buttons are twice as wide as tall; circle and square buttons are
                // square.
                Type.BUTTON -> if (shape == Shape.RECT || shape == Shape.ROUND_RECT) size * 2 to size else size to size
                Type.D_PAD, Type.STICK -> size * 2.5f to size * 2.5f
                Type.RANGE_BUTTON -> if (orientation.toInt() == 0) size * 4 to size else size to size * 4
                // The trackpad ignores scale, and its area is a fraction of the canvas, 0.38 by
                // 0.64 by default.
                Type.TRACKPAD -> areaWidthRatio * canvas.maxWidth to areaHeightRatio * canvas.maxHeight
            }
        // The rect is centred on x and y, so a 176px square at (540, 300) spans 452..628 by
        // 212..388.
        return RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2)
    }

    fun draw(target: Canvas, paint: Paint, color: Int, icon: Bitmap?, selected: Boolean) {
        val box = bounds()
        // Opacity is clamped to 0..1 and scaled to 0..255. The fill gets a quarter of that, so
        // opacity 1 gives fill alpha 63 and stroke alpha 255.
        val alpha = (opacity.coerceIn(0f, 1f) * 255).toInt()
        paint.color = color
        paint.alpha = alpha / 4
        paint.style = Paint.Style.FILL
        shapeOf(target, box, paint)
        paint.alpha = alpha
        paint.style = Paint.Style.STROKE
        // The stroke is the shorter side over 24, or over 12 when selected.
        paint.strokeWidth = box.height().coerceAtMost(box.width()) / (if (selected) 12 else 24)
        shapeOf(target, box, paint)
        if (type == Type.D_PAD) {
            target.drawLine(box.centerX(), box.top, box.centerX(), box.bottom, paint)
            target.drawLine(box.left, box.centerY(), box.right, box.centerY(), paint)
        }
        if (type == Type.STICK) {
            paint.style = Paint.Style.FILL
            // The knob radius is twice the ratio times the box width, so 0.14 on a 440px stick
            // gives about 123px.
            target.drawCircle(box.centerX(), box.centerY(), box.width() * stickRadiusRatio * 2, paint)
        }
        // An icon replaces the label: it fills 60% of the shorter side, centred, and drawing stops
        // there.
        if (icon != null) {
            val side = box.height().coerceAtMost(box.width()) * 0.6f
            val dst = RectF(box.centerX() - side / 2, box.centerY() - side / 2, box.centerX() + side / 2, box.centerY() + side / 2)
            target.drawBitmap(icon, null, dst, paint)
            return
        }
        val label =
            when {
                type == Type.RANGE_BUTTON -> "${range.labels.first()}-${range.labels.last()}"
                text.isNotEmpty() -> text
                // A button without text shows its first binding's trimmed name: KEY_W gives W,
                // MOUSE_LEFT_BUTTON gives LEFT and KEY_SHIFT_L gives SHIFT_L.
                type == Type.BUTTON && bindings[0] != Binding.NONE -> bindings[0].name.substringAfter('_').substringBefore("_BUTTON")
                else -> ""
            }
        paint.style = Paint.Style.FILL
        paint.textSize = box.height().coerceAtMost(box.width()) / 3
        paint.textAlign = Paint.Align.CENTER
        // Shifting by half of descent plus ascent centres the glyphs vertically on the box centre,
        // since ascent is negative.
        target.drawText(label, box.centerX(), box.centerY() - (paint.descent() + paint.ascent()) / 2, paint)
    }

    private fun shapeOf(target: Canvas, box: RectF, paint: Paint) {
        when {
            // D-pads, trackpads and range buttons are rounded whatever their shape, with a corner
            // radius of a fifth of the height.
            type == Type.D_PAD || type == Type.TRACKPAD || type == Type.RANGE_BUTTON || shape == Shape.ROUND_RECT ->
                target.drawRoundRect(box, box.height() / 5, box.height() / 5, paint)
            // Sticks are always ovals; buttons with RECT or SQUARE fall through to a plain
            // rectangle.
            type == Type.STICK || shape == Shape.CIRCLE -> target.drawOval(box, paint)
            else -> target.drawRect(box, paint)
        }
    }
}
