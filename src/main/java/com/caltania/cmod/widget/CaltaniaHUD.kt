package com.caltania.cmod.widget

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.widget.TextView
import com.caltania.cmod.widget.gpu.KgslLoadFallback

/**
 * The modern in-game HUD: renderer, GPU name, frames per second counted from the display's frame
 * deltas over one-second windows, GPU load from the kgsl memstore, and frame generation state.
 */
class CaltaniaHUD(context: Context) : TextView(context) {
    private var renderer = ""
    private var gpuName = ""
    private var frames = 0L
    private var windowStart = 0L
    private var fps = 0
    private var gpuLoad: Int? = null
    private var frameGeneration: VulkanRendererControls? = null

    init {
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
        setPadding(12, 6, 12, 6)
        textSize = 12f
        visibility = GONE
    }

    fun onRendererDetected(renderer: String) {
        this.renderer = renderer
        frames = 0
        windowStart = SystemClock.elapsedRealtime()
        visibility = VISIBLE
        render()
    }

    fun setGpuName(name: String) {
        gpuName = name
        render()
    }

    /** Frames shown since the last call; once a second the count becomes the fps figure. */
    fun onNativeFrames(delta: Long) {
        frames += delta
        val now = SystemClock.elapsedRealtime()
        if (now - windowStart >= 1000) {
            fps = (frames * 1000 / (now - windowStart)).toInt()
            frames = 0
            windowStart = now
            gpuLoad = KgslLoadFallback.busyPercent()
            render()
        }
    }

    fun onRendererGone() {
        visibility = GONE
        KgslLoadFallback.stop()
    }

    fun setFrameGenerationSource(source: VulkanRendererControls) {
        frameGeneration = source
    }

    private fun render() {
        val lines = mutableListOf("$fps FPS", renderer)
        if (gpuName.isNotEmpty()) lines += gpuName
        lines += "GPU ${gpuLoad?.let { "$it%" } ?: "—"}"
        if (frameGeneration?.isFrameGenerationEnabled == true) lines += "FG x${frameGeneration?.frameGenerationMultiplier}"
        text = lines.filter { it.isNotEmpty() }.joinToString("\n")
    }
}
