package com.caltania.cmod.renderer;

/** Stand-in for a GPU-backed image (the GPU renderer cannot run here); used only as a type. */
public class GPUImage {
}
