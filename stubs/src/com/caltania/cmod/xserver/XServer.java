/*
 * Holds the screen, renderer, options, input objects, view and segment manager; pointer injection
 * sets the position outright or by a delta, and does nothing while the mouse is disabled.
 */
package com.caltania.cmod.xserver;

import android.view.View;

import com.caltania.cmod.core.KeyValueSet;

/**
 * Stand-in for the X server (Wine's display server cannot run here): it holds the screen, the
 * pointer, keyboard and cursor locker that the display view listens to, the relative-mouse mode,
 * the attached view and the shared-memory segment manager.
 */
public class XServer {
    public final ScreenInfo screenInfo;
    public final String renderer;
    public final KeyValueSet options;
    public final CursorLocker cursorLocker = new CursorLocker();
    public final Pointer pointer = new Pointer(this);
    public final Keyboard keyboard = new Keyboard();
    private boolean relativeMouseMovement;
    private boolean mouseDisabled;
    private View xServerView;
    private SHMSegmentManager shmSegmentManager;

    public XServer(ScreenInfo screenInfo, String renderer, KeyValueSet options) {
        this.screenInfo = screenInfo;
        this.renderer = renderer;
        this.options = options;
    }

    public boolean isRelativeMouseMovement() {
        return relativeMouseMovement;
    }

    public void setRelativeMouseMovement(boolean relativeMouseMovement) {
        this.relativeMouseMovement = relativeMouseMovement;
    }

    public boolean isMouseDisabled() {
        return mouseDisabled;
    }

    public void setMouseDisabled(boolean mouseDisabled) {
        this.mouseDisabled = mouseDisabled;
    }

    public void injectPointerWarp(int x, int y) {
        if (mouseDisabled) return;
        pointer.setX(x);
        pointer.setY(y);
    }

    public void injectPointerMoveDelta(int deltaX, int deltaY) {
        if (mouseDisabled) return;
        pointer.setX(pointer.getX() + deltaX);
        pointer.setY(pointer.getY() + deltaY);
    }

    public View getXServerView() {
        return xServerView;
    }

    public void setXServerView(View xServerView) {
        this.xServerView = xServerView;
    }

    public SHMSegmentManager getSHMSegmentManager() {
        return shmSegmentManager;
    }

    public void setSHMSegmentManager(SHMSegmentManager shmSegmentManager) {
        this.shmSegmentManager = shmSegmentManager;
    }
}
