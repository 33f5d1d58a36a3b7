package com.caltania.cmod.xserver;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the X server's pointer (the X server cannot run here): a position kept inside the
 * screen, buttons, and the listeners told of each change.
 */
public class Pointer {
    public enum Button {
        BUTTON_LEFT, BUTTON_MIDDLE, BUTTON_RIGHT;

        public int code() {
            return ordinal() + 1;
        }
    }

    public interface OnPointerMotionListener {
        void onPointerMove(short x, short y);

        void onPointerButtonPress(Button button);

        void onPointerButtonRelease(Button button);
    }

    private final CopyOnWriteArrayList<OnPointerMotionListener> listeners = new CopyOnWriteArrayList<>();
    private final XServer xServer;
    private short x, y;

    public Pointer(XServer xServer) {
        this.xServer = xServer;
    }

    public void addOnPointerMotionListener(OnPointerMotionListener listener) {
        listeners.add(listener);
    }

    public void removeOnPointerMotionListener(OnPointerMotionListener listener) {
        listeners.remove(listener);
    }

    public short getX() {
        return x;
    }

    public void setX(int x) {
        this.x = (short) Math.max(0, Math.min(xServer.screenInfo.width - 1, x));
        for (OnPointerMotionListener listener : listeners) listener.onPointerMove(this.x, y);
    }

    public short getY() {
        return y;
    }

    public void setY(int y) {
        this.y = (short) Math.max(0, Math.min(xServer.screenInfo.height - 1, y));
        for (OnPointerMotionListener listener : listeners) listener.onPointerMove(x, this.y);
    }

    public void setButton(Button button, boolean pressed) {
        for (OnPointerMotionListener listener : listeners) {
            if (pressed) listener.onPointerButtonPress(button);
            else listener.onPointerButtonRelease(button);
        }
    }
}
