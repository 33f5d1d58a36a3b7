/*
 * Computes a pan offset, in zoomed units (world position times zoom), that keeps a tracked point
 * visible under magnification. The first update after a reset or zoom change centers the point.
 * Later updates move the view only when the point leaves a central zone covering 60% of the
 * visible span. Callers run update before reading panX and panY.
 */
package com.caltania.cmod.renderer;

public final class MagnifierPan {
    private static final float SAFE_FRACTION = 0.6f;

    private float panX;
    private float panY;
    private boolean initialized;
    private float lastZoom = 1.0f;

    public void reset() {
        this.panX = 0.0f;
        this.panY = 0.0f;
        this.initialized = false;
        this.lastZoom = 1.0f;
    }

    public void update(float worldX, float worldY, int worldWidth, int worldHeight, float zoom) {
        // Nothing can pan without magnification or size; resetting also forces re-centering later.
        if (zoom <= 1.0f || worldWidth <= 0 || worldHeight <= 0) {
            reset();
            return;
        }

        if (zoom != lastZoom) {
            initialized = false;
        }
        lastZoom = zoom;

        float clampedX = clamp(worldX, 0.0f, worldWidth);
        float clampedY = clamp(worldY, 0.0f, worldHeight);
        // With width 100 and zoom 2, maxPanX is 100, so the view's left edge stays between 0 and
        // 50 world units.
        float maxPanX = worldWidth * (zoom - 1.0f);
        float maxPanY = worldHeight * (zoom - 1.0f);

        if (!initialized) {
            panX = clamp(clampedX * zoom - worldWidth * 0.5f, 0.0f, maxPanX);
            panY = clamp(clampedY * zoom - worldHeight * 0.5f, 0.0f, maxPanY);
            initialized = true;
        }

        // With width 100 and zoom 2, the viewport is 50 units and the margin is 10.
        float viewportWidth = worldWidth / zoom;
        float viewportHeight = worldHeight / zoom;
        // Margin on each side of the centered safe zone; the view only pans once the point leaves it.
        float marginX = viewportWidth * (1.0f - SAFE_FRACTION) * 0.5f;
        float marginY = viewportHeight * (1.0f - SAFE_FRACTION) * 0.5f;
        float viewLeftWorld = panX / zoom;
        float viewTopWorld = panY / zoom;

        if (clampedX < viewLeftWorld + marginX) {
            // Moves just enough to put the point back on the zone's edge.
            panX = (clampedX - marginX) * zoom;
        } else if (clampedX > viewLeftWorld + viewportWidth - marginX) {
            panX = (clampedX - viewportWidth + marginX) * zoom;
        }

        if (clampedY < viewTopWorld + marginY) {
            panY = (clampedY - marginY) * zoom;
        } else if (clampedY > viewTopWorld + viewportHeight - marginY) {
            panY = (clampedY - viewportHeight + marginY) * zoom;
        }

        // Near world borders this clamp outranks the safe zone.
        panX = clamp(panX, 0.0f, maxPanX);
        panY = clamp(panY, 0.0f, maxPanY);
    }

    public float panX() {
        return panX;
    }

    public float panY() {
        return panY;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
