package com.caltania.cmod.xserver;

/** Stand-in for the X server's cursor locker (the X server cannot run here): an on/off switch. */
public class CursorLocker {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
