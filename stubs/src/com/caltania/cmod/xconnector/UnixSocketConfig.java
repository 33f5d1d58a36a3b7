package com.caltania.cmod.xconnector;

import java.io.File;

/** Stand-in for the X connector's socket settings (the X server cannot run here): a socket path. */
public class UnixSocketConfig {
    public static final String SYSVSHM_SERVER_PATH = "/usr/tmp/.sysvshm/SM0";
    public final String path;

    private UnixSocketConfig(String path) {
        this.path = path;
    }

    /** The socket at relativePath (leading slash dropped) under rootPath. */
    public static UnixSocketConfig createSocket(String rootPath, String relativePath) {
        return new UnixSocketConfig(new File(rootPath, relativePath.substring(1)).getAbsolutePath());
    }
}
