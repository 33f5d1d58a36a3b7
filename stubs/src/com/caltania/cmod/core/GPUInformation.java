// Stands in for the GPU query (the device's GL/Vulkan renderer string), which needs a GPU this host
// does not have. The renderer is the one named by -Dstubs.gpu.renderer, or a plain stand-in name.
package com.caltania.cmod.core;

import android.content.Context;

public final class GPUInformation {
    private GPUInformation() {}

    /** The renderer name; driver and context pick which driver to ask, and are unused here. */
    public static String getRenderer(String driver, Context context) {
        return System.getProperty("stubs.gpu.renderer", "Stand-in GPU");
    }
}
