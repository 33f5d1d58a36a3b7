/*
 * Shows a text label above a SeekBar that reads and sets the renderer view's frame-rate limit,
 * from 0 to 240. Every progress change is pushed to the view, and the label is then rebuilt from
 * the view's own value, so 0 shows as ∞.
 */
package com.caltania.cmod.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.caltania.cmod.R
import com.caltania.cmod.widget.XServerRendererView

/**
 * The HUD panel's frame-rate cap for the display: a label and a platform SeekBar (0 = no limit,
 * up to 240), hosted as-is by the in-game sidebar.
 */
class FpsLimiterControl(context: Context, private val view: XServerRendererView) : LinearLayout(context) {
    private val label = TextView(context)

    init {
        orientation = VERTICAL
        val seekBar = android.widget.SeekBar(context).apply {
            max = 240
            // The bar starts at the view's current limit, so opening the panel shows the cap
            // already in force.
            progress = view.fpsLimit
            setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                // fromUser is ignored, so changes made in code move the limit exactly as drags do.
                override fun onProgressChanged(seekBar: android.widget.SeekBar, progress: Int, fromUser: Boolean) {
                    view.setFpsLimit(progress)
                    update()
                }

                override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) {}

                override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {}
            })
        }
        addView(label)
        addView(seekBar)
        update()
    }

    /**
     * The label reads fpsLimit back from the view instead of the bar's progress, so it shows
     * whatever the view holds after setFpsLimit.
     */
    private fun update() {
        val limit = view.fpsLimit
        label.text = "${uiStr(R.string.sidebar_fps_limit)}: ${if (limit > 0) limit else "∞"}"
    }
}
