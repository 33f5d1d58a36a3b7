/*
 * Serves System V shared memory over a Unix socket. start creates one SysVSharedMemory, hands it
 * to an epoll connector with the SysV handlers, and gives the X server a segment manager backed by
 * that same memory. stop tears down the connector and deletes all segments.
 */
package com.caltania.cmod.xenvironment.components;

import com.caltania.cmod.sysvshm.SysVSHMConnectionHandler;
import com.caltania.cmod.sysvshm.SysVSHMRequestHandler;
import com.caltania.cmod.sysvshm.SysVSharedMemory;
import com.caltania.cmod.xconnector.UnixSocketConfig;
import com.caltania.cmod.xconnector.XConnectorEpoll;
import com.caltania.cmod.xenvironment.EnvironmentComponent;
import com.caltania.cmod.xserver.SHMSegmentManager;
import com.caltania.cmod.xserver.XServer;

public class SysVSharedMemoryComponent extends EnvironmentComponent {
    public final UnixSocketConfig socketConfig;
    private final XServer xServer;
    private XConnectorEpoll connector;
    private SysVSharedMemory sysVSharedMemory;

    public SysVSharedMemoryComponent(final XServer xServer, final UnixSocketConfig socketConfig) {
        this.xServer = xServer;
        this.socketConfig = socketConfig;
    }

    @Override
    public void start() {
        // A running connector means start already ran, so repeat calls leave the existing memory
        // and connector in place.
        if (connector != null) return;
        sysVSharedMemory = new SysVSharedMemory();
        connector =
                new XConnectorEpoll(
                        socketConfig,
                        new SysVSHMConnectionHandler(sysVSharedMemory),
                        new SysVSHMRequestHandler());
        connector.start();
        xServer.setSHMSegmentManager(new SHMSegmentManager(sysVSharedMemory));
    }

    @Override
    public void stop() {
        if (connector != null) {
            connector.destroy();
            // Clearing the field lets a later start build a fresh memory and connector.
            connector = null;
        }
        sysVSharedMemory.deleteAll();
    }
}
