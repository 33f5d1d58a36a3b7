package com.caltania.cmod.widget;

import android.content.Context;
import android.view.SurfaceView;

import com.caltania.cmod.renderer.GPUImage;
import com.caltania.cmod.renderer.ViewTransformation;
import com.caltania.cmod.xserver.Drawable;
import com.caltania.cmod.xserver.Window;
import com.caltania.cmod.xserver.XServer;

/**
 * Stand-in for the X server's GPU renderer view (the renderer cannot run here): a SurfaceView that
 * keeps the settings its subclasses and callers set; drawing is the subclass's.
 */
public class XServerRendererView extends SurfaceView {
    protected final XServer xServer;
    protected final ViewTransformation viewTransformation = new ViewTransformation();
    private boolean fullscreen;
    private int fpsLimit;
    private float magnifierZoom = 1f;

    public XServerRendererView(Context context, XServer xServer) {
        super(context);
        this.xServer = xServer;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void forceCleanup() {
    }

    public void toggleFullscreen() {
        fullscreen = !fullscreen;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setCursorVisible(boolean visible) {
    }

    public void setFpsLimit(int limit) {
        fpsLimit = limit;
    }

    public int getFpsLimit() {
        return fpsLimit;
    }

    public void setMagnifierZoom(float zoom) {
        magnifierZoom = zoom;
    }

    public float getMagnifierZoom() {
        return magnifierZoom;
    }

    public void setUnviewableWMClasses(String... wmClasses) {
    }

    public void queueEvent(Runnable runnable) {
        runnable.run();
    }

    public void onSurfaceChanged(int width, int height) {
        viewTransformation.update(width, height, xServer.screenInfo.width, xServer.screenInfo.height);
    }

    public void setFrameRating(Object frameRating) {
    }

    public void requestRender() {
    }

    public void setScreenOffsetYRelativeToCursor(boolean value) {
    }

    public void setFpsWindowId(int windowId) {
    }

    public void nativeSetCompositeRedirected(int windowId, boolean redirected) {
    }

    public void nativeCompositeRedirect(int x, int y, short width, short height) {
    }

    public void nativeRemoveDirectContent(int windowId, int drawableId) {
    }

    public void addDirectContent(int windowId, Drawable drawable, GPUImage texture) {
    }

    public void onUpdateWindowContentDirect(Window window, Drawable drawable) {
    }

    public void onUpdateWindowContentDirect(Window window, Drawable drawable, short damageWidth, short damageHeight) {
    }

    public void setPipMode(boolean enabled) {
    }
}
