/*
 * Holds a float range, a value and a change listener, and draws nothing itself. setValue keeps the
 * value inside the current range.
 */
package com.caltania.cmod.widget;

import android.content.Context;
import android.view.View;

/**
 * A value slider with a float range; the in-game sidebar draws it as a Compose Slider and writes
 * the value back here.
 */
public class SeekBar extends View {
    public interface OnValueChangeListener {
        void onValueChangeListener(SeekBar seekBar, float value, boolean fromUser);
    }

    /**
     * The default range is 0 to 100, with the value at 0.
     */
    private float minValue, maxValue = 100, value;
    private OnValueChangeListener onValueChangeListener;

    public SeekBar(Context context) {
        super(context);
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // Clamps to the range: with 0 to 100, 150 becomes 100. Changing the bounds later does not
        // clamp a value already stored.
        this.value = Math.max(minValue, Math.min(maxValue, value));
    }

    public OnValueChangeListener getOnValueChangeListener() {
        return onValueChangeListener;
    }

    /**
     * Only stored; setValue here does not call the listener.
     */
    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }
}
