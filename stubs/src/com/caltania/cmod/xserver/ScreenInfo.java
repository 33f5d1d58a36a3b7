package com.caltania.cmod.xserver;

/**
 * Stand-in for the X server's screen description (the X server cannot run here): the screen size
 * parsed from a container's "WxH" setting.
 */
public class ScreenInfo {
    public final short width;
    public final short height;

    public ScreenInfo(String value) {
        String[] parts = value.split("x");
        width = Short.parseShort(parts[0].trim());
        height = Short.parseShort(parts[1].trim());
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
