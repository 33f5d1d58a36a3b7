package com.caltania.cmod.contents;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Installs a driver package, either as a Freedreno OpenGL driver or as a Vulkan
 * driver through Adrenotools. Runs synchronously on the caller's thread.
 */
public final class DriverPackageInstaller {
    private DriverPackageInstaller() {}

    /**
     * freedreno tells which path installed the driver; id is the value that path returned.
     */
    public static final class Result {
        public final String id;
        public final boolean freedreno;

        Result(String id, boolean freedreno) {
            this.id = id;
            this.freedreno = freedreno;
        }
    }

    /**
     * Freedreno packages are detected first; anything else goes to Adrenotools, where a null or
     * empty id becomes an IOException.
     */
    public static Result install(Context context, Uri uri) throws Exception {
        if (OpenGLDriverManager.isFreedreno(context, uri)) {
            String driverId = new OpenGLDriverManager(context).install(uri);
            return new Result(driverId, true);
        }

        AdrenotoolsManager manager = new AdrenotoolsManager(context);
        String driverId = manager.installDriver(uri);
        if (driverId == null || driverId.isEmpty()) {
            throw new IOException("Invalid Vulkan driver ZIP or driver already installed");
        }
        return new Result(driverId, false);
    }
}
