/*
 * Holds default component versions as constants. Only the DXVK default is computed: it is picked
 * once at class load, taking "1.10.3" when the GPU renderer name contains "Mali" and "2.3.1"
 * otherwise.
 */
package com.caltania.cmod.core;

public abstract class DefaultVersion {
	public static final String WOWBOX64 = "0.4.2";
    public static final String BOX64 = "0.4.5";
    public static final String FEXCORE = "2611";
    static public final String DXVK = GPUInformation.getRenderer(null, null).contains("Mali") ? "1.10.3" : "2.3.1";
    public static final String D8VK = "1.0";
    static public final String VKD3D = "None";
    static public final String WRAPPER_ADRENO = "turnip27.0.0";
    static public final String WRAPPER = "System";
}
