package com.caltania.cmod.core;

/** A one-argument callback, e.g. the download progress in percent. */
public interface Callback<T> {
    void call(T value);
}
