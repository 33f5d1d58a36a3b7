/*
 * Shows a one-line text HUD. Every setter and each frame update rebuilds the whole line through
 * render. The setVisibility override keeps the view GONE until enableByUser has been called.
 */
package com.caltania.cmod.widget

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.caltania.cmod.widget.gpu.KgslLoadFallback

/**
 * The classic one-line HUD: frames per second from each frame delta and its time span, renderer,
 * GPU name and GPU load. It shows only once the user has turned it on.
 */
class FrameRating(context: Context) : TextView(context) {
    private var renderer = ""
    private var gpuName = ""
    private var fps = 0f
    private var enabledByUser = false
    private var frameGeneration: VulkanRendererControls? = null

    init {
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
        setPadding(12, 4, 12, 4)
        textSize = 12f
        visibility = GONE
    }

    /**
     * Before enableByUser, any request becomes GONE. Enabling does not show the view by itself; a
     * later setVisibility call must do that.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(if (enabledByUser) visibility else GONE)
    }

    fun enableByUser() {
        enabledByUser = true
    }

    fun setRenderer(renderer: String) {
        this.renderer = renderer
        render()
    }

    fun setGpuName(name: String) {
        gpuName = name
        render()
    }

    fun updateNativeFrames(frames: Long, ms: Long) {
        // A span of zero or less is ignored and the last fps stays. For example, 45 frames over
        // 750 ms gives 60.0.
        if (ms <= 0) return
        fps = frames * 1000f / ms
        render()
    }

    /**
     * Clears the text directly without calling render, so the GPU load is not read here.
     */
    fun reset() {
        fps = 0f
        renderer = ""
        gpuName = ""
        text = ""
    }

    fun setFrameGenerationSource(source: VulkanRendererControls) {
        frameGeneration = source
    }

    private fun render() {
        // The load is read again on every render rather than kept in a field.
        val load = KgslLoadFallback.busyPercent()?.let { " GPU $it%" } ?: ""
        val generated = if (frameGeneration?.isFrameGenerationEnabled == true) " FG" else ""
        // With an empty gpuName, "60 FPS  EGL  GPU 40%" is produced. Each double space becomes
        // single and the ends are trimmed, giving "60 FPS EGL GPU 40%".
        text = "%.0f FPS  %s %s%s%s".format(fps, renderer, gpuName, load, generated).replace("  ", " ").trim()
    }
}
