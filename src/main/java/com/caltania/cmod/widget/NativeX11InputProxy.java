/*
 * XServer subclass, created with "egl", that keeps the server's pointer position updated and
 * forwards warps, relative moves and the raw-input switch to the view when it is a NativeX11View.
 */
package com.caltania.cmod.widget;

import com.caltania.cmod.core.KeyValueSet;
import com.caltania.cmod.xserver.ScreenInfo;
import com.caltania.cmod.xserver.XServer;

public final class NativeX11InputProxy extends XServer {
    public NativeX11InputProxy(ScreenInfo screenInfo, KeyValueSet options) {
        super(screenInfo, "egl", options);
    }

    @Override
    public void setRelativeMouseMovement(boolean enabled) {
        // The cursor locker is always turned off, and raw input is on exactly when relative
        // movement is off.
        super.setRelativeMouseMovement(enabled);cursorLocker.setEnabled(false);
        if (getXServerView() instanceof NativeX11View) {
            ((NativeX11View)getXServerView()).setRawInputEnabled(!enabled);
        }
    }

    @Override
    public void injectPointerWarp(int x, int y) {
        // While the mouse is disabled, neither the pointer nor the view is updated.
        if (isMouseDisabled()) return;
        pointer.setX(x);pointer.setY(y);
        if (getXServerView() instanceof NativeX11View) ((NativeX11View)getXServerView()).warpPointer(x, y);
    }

    @Override
    public void injectPointerMoveDelta(int deltaX, int deltaY) {
        if (isMouseDisabled()) return;
        // No clamping happens here; at x 10, a delta of -20 passes -10 to setX.
        pointer.setX(pointer.getX() + deltaX);pointer.setY(pointer.getY() + deltaY);
        if (getXServerView() instanceof NativeX11View) ((NativeX11View)getXServerView()).moveRelative(deltaX, deltaY);
    }
}
