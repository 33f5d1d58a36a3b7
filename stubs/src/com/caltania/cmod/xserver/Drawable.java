package com.caltania.cmod.xserver;

/** Stand-in for an X drawable (the X server cannot run here); the tree uses it only as a type. */
public class Drawable {
}
