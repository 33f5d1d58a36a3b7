package com.caltania.cmod.renderer;

/**
 * Stand-in for the renderer's view transformation (the GPU renderer cannot run here): fits the X
 * screen into the view keeping its aspect ratio, centred.
 */
public class ViewTransformation {
    public int viewOffsetX, viewOffsetY, viewWidth, viewHeight;
    public float sceneScaleX = 1f, sceneScaleY = 1f;

    public void update(int outerWidth, int outerHeight, int innerWidth, int innerHeight) {
        float scale = Math.min((float) outerWidth / innerWidth, (float) outerHeight / innerHeight);
        viewWidth = (int) Math.ceil(innerWidth * scale);
        viewHeight = (int) Math.ceil(innerHeight * scale);
        viewOffsetX = (outerWidth - viewWidth) / 2;
        viewOffsetY = (outerHeight - viewHeight) / 2;
        sceneScaleX = scale;
        sceneScaleY = scale;
    }
}
