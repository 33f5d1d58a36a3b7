package com.caltania.cmod.xserver;

import com.caltania.cmod.sysvshm.SysVSharedMemory;

/** Stand-in for the X server's MIT-SHM segment manager (the X server cannot run here). */
public class SHMSegmentManager {
    public final SysVSharedMemory sysVSharedMemory;

    public SHMSegmentManager(SysVSharedMemory sysVSharedMemory) {
        this.sysVSharedMemory = sysVSharedMemory;
    }
}
