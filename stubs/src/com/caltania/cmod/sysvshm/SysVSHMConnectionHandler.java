package com.caltania.cmod.sysvshm;

import com.caltania.cmod.xconnector.ConnectionHandler;

import java.nio.channels.SocketChannel;

/** Stand-in for the SysV shared-memory connection handler (its native part cannot run here). */
public class SysVSHMConnectionHandler implements ConnectionHandler {
    private final SysVSharedMemory sysVSharedMemory;

    public SysVSHMConnectionHandler(SysVSharedMemory sysVSharedMemory) {
        this.sysVSharedMemory = sysVSharedMemory;
    }

    @Override
    public void handleNewConnection(SocketChannel client) {
    }

    @Override
    public void handleConnectionShutdown(SocketChannel client) {
    }
}
