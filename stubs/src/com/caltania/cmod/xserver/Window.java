package com.caltania.cmod.xserver;

/** Stand-in for an X window (the X server cannot run here); the tree uses it only as a type. */
public class Window {
}
