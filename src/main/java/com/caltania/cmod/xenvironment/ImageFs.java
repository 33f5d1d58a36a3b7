package com.caltania.cmod.xenvironment;

import android.content.Context;

import java.io.File;

/** The Linux root file system that Wine runs in: files/imagefs. */
public class ImageFs {
    private final File rootDir;

    private ImageFs(File rootDir) {
        this.rootDir = rootDir;
    }

    public static ImageFs find(Context context) {
        return new ImageFs(new File(context.getFilesDir(), "imagefs"));
    }

    public File getRootDir() {
        return rootDir;
    }
}
