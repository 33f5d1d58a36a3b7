package com.caltania.cmod.xenvironment;

/** A part of the X environment that starts and stops with it. */
public abstract class EnvironmentComponent {
    protected XEnvironment environment;

    public abstract void start();

    public abstract void stop();
}
