package com.caltania.cmod.xserver;

import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the X server's keyboard (the X server cannot run here): key listeners. */
public class Keyboard {
    public interface OnKeyboardListener {
        void onKeyPress(byte keycode, int keysym);

        void onKeyRelease(byte keycode);
    }

    private final CopyOnWriteArrayList<OnKeyboardListener> listeners = new CopyOnWriteArrayList<>();

    public void addOnKeyboardListener(OnKeyboardListener listener) {
        listeners.add(listener);
    }

    public void removeOnKeyboardListener(OnKeyboardListener listener) {
        listeners.remove(listener);
    }
}
