/*
 * Declares the controls a Vulkan renderer exposes: scaling, sharpness, post-processing, FPS limit,
 * and frame-generation state, counters and settings.
 */
package com.caltania.cmod.widget;

public interface VulkanRendererControls {
    void setFilterMode(int filterMode);
    void setStretchMode(int stretchMode);
    void setSharpness(float sharpness);
    void setPostFXMode(int postFxMode);
    void setFpsLimit(int fpsLimit);
    /**
     * Unlike the other setters, this one returns a boolean, whose meaning the implementation
     * defines.
     */
    boolean setFrameGenerationEnabled(boolean enabled);
    boolean isFrameGenerationRequested();
    void setOnFrameGenerationStateChangedListener(Runnable listener);
    boolean isFrameGenerationEnabled();
    long getGeneratedFrameCount();
    String getFrameGenerationEngine();
    int getFrameGenerationFlowScale();
    int getFrameGenerationMultiplier();
    int getFrameGenerationTargetRate();
    void setFrameGenerationSettings(int multiplier, int targetRate, int flowScale);
    /**
     * Sets enablement, library path and all frame-generation numbers in one call, together with a
     * display FPS value.
     */
    void setFrameGenerationConfig(boolean enabled, String libraryPath, int multiplier, int targetRate, int flowScale, float displayFps);
    void setFrameGenerationEngine(String engine);
}
