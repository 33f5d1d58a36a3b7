package com.caltania.cmod.math;

public final class Mathf {
    private Mathf() {}

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
