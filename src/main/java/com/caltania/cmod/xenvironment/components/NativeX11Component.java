/*
 * Connects a NativeX11View to the X11 socket and System V shared memory paths under the
 * environment's image root on start, and closes the view on stop.
 */
package com.caltania.cmod.xenvironment.components;

import com.caltania.cmod.widget.NativeX11View;
import com.caltania.cmod.xenvironment.EnvironmentComponent;

import java.io.File;

public final class NativeX11Component extends EnvironmentComponent {
    private final NativeX11View view;

    public NativeX11Component(NativeX11View view) {
        this.view = view;
    }

    @Override
    public void start() {
        File rootDir = environment.getImageFs().getRootDir();
        // Dropping the leading slash joins each path below the image root.
        String socketPath = new File(rootDir, "/usr/tmp/.X11-unix/X0".substring(1)).getAbsolutePath();
        String shmPath = new File(rootDir, "/usr/tmp/.sysvshm/SM0".substring(1)).getAbsolutePath();
        view.start(socketPath, shmPath);
    }

    @Override
    public void stop() {
        view.close();
    }
}
